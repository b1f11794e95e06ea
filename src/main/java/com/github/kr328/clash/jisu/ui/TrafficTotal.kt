/*
 * Returns the total traffic count reported by the Clash manager.
 */
package com.github.kr328.clash.jisu.ui

import com.github.kr328.clash.service.remote.IClashManager

suspend fun HomeFragment.trafficTotal(clash: IClashManager): Long =
    clash.queryTrafficTotal()
