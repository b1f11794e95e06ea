// Stand-in for the proxy core's shared constants (the core service is a device-level VPN engine
// that can't run here; see README, "Stand-ins").
package com.github.kr328.clash.common.constants

object Authorities {
    /** Authority of the core stand-in's files provider, declared in the app's manifest. */
    const val FILES_PROVIDER = "com.github.metacubex.clash.meta.files"
}
