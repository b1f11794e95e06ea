/*
 * Picks a default line from the fetched line list and saves its id, name and tier into the given
 * session's preferences, then refreshes the line UI. Any error leaves the preferences unchanged.
 */
package com.github.kr328.clash.jisu.ui

import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi

internal suspend fun HomeFragment.ensureDefaultLine(session: JisuSession) {
    try {
        val appCtx = requireContext().applicationContext
        val apiSession = JisuSession(appCtx)
        val api = JisuApi { apiSession.token }
        val nodes = api.fetchLineList()
        // The preference order is recommended and selectable, then any selectable line, then the
        // first line. An empty list returns without writing anything.
        val pick =
            nodes.firstOrNull { it.recommended && it.canSelect }
                ?: nodes.firstOrNull { it.canSelect }
                ?: nodes.firstOrNull()
                ?: return
        session.prefs.edit().putString("node_id", pick.id).apply()
        session.prefs.edit().putString("node_name", pick.name).apply()
        session.prefs.edit().putString("node_tier", pick.tier).apply()
        refreshLineUi()
    }
    catch (e: Throwable) {
        // A failed lookup leaves the current line unchanged.
    }
}
