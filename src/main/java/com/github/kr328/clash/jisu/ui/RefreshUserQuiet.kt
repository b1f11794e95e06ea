package com.github.kr328.clash.jisu.ui

import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi

internal suspend fun HomeFragment.refreshUserQuiet() {
    val session = JisuSession(requireContext().applicationContext)
    try {
        val apiSession = JisuSession(requireContext().applicationContext)
        val user = JisuApi { apiSession.token }.userInfo()
        session.saveUser(user)
    } catch (e: Throwable) {
        // Quiet refresh: failures are ignored and the banners are refreshed anyway.
    }
    // The fragment may have detached while the request was suspended; refreshBanners must not run
    // then.
    if (!isAdded) return
    refreshBanners()
}
