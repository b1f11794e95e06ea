// Stand-in for the proxy core's control interface (see README, "Stand-ins").
package com.github.kr328.clash.service.remote

interface IClashManager {
    /** Forwarded traffic: upload packed in the high 32 bits, download in the low 32 (see scaleTraffic). */
    fun queryTrafficTotal(): Long
}
