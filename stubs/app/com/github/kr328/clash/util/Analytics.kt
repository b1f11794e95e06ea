// Stand-in for the analytics tracker service (see README, "Stand-ins"): it only remembers the
// tracker address the app points it at.
package com.github.kr328.clash.util

object Analytics {
    @Volatile
    var trackerUrl: String? = null
        private set

    fun buildTracker(url: String) {
        trackerUrl = url
    }
}
