/*
 * Turns any Context into its application context before building anything, so no caller's Activity
 * is held. connect pairs a JisuConnectHelper with one JisuSession, while its JisuApi reads the
 * token through a second session; api builds the same token-reading JisuApi on its own.
 */
package com.github.kr328.clash.jisu

import android.content.Context

import com.github.kr328.clash.jisu.ui.JisuConnectHelper

import com.github.kr328.clash.jisu.api.JisuApi

object Jisu {
    @JvmStatic
    fun connect(context: Context): JisuConnectHelper {
        val applicationContext = context.applicationContext
        val session = session(applicationContext)
        // The API reads its token through a separate session instance
        val tokenSession = session(applicationContext)
        // The lambda reads tokenSession.token each time it is invoked, not once at this line.
        val api = JisuApi { tokenSession.token }
        return JisuConnectHelper(applicationContext, session, api, 20)
    }

    @JvmStatic
    fun api(context: Context): JisuApi = session(context).let { s -> JisuApi { s.token } }

    @JvmStatic
    fun session(context: Context): JisuSession = JisuSession(context.applicationContext)
}
