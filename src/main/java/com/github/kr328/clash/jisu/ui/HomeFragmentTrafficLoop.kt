/*
 * Calls refreshTraffic on the fragment about once a second until the calling scope is cancelled.
 */
package com.github.kr328.clash.jisu.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.trafficLoop(fragment: HomeFragment) {
    while (isActive) {
        fragment.refreshTraffic()
        delay(1_000L)
    }
}
