/*
 * Starts a connection to the given node in the saved proxy mode, suspending for VPN permission
 * when the helper needs it. On failure it shows a toast and sends a best-effort client log. In
 * both cases the finally block clears the connecting flag and redraws the power UI.
 */
package com.github.kr328.clash.jisu.ui

import android.widget.Toast

import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi

import org.json.JSONObject

internal suspend fun HomeFragment.startConnect(connect: JisuConnectHelper, nodeId: String) {
    try {
        val mode = requireContext().applicationContext.getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
            .getString("proxy_mode", "smart") ?: "smart"
        connect.prepareAndStart(nodeId, mode = mode, finishCurrent = false) { awaitVpnPermission(it) }
        flash("加速已开启")
    } catch (e: Exception) {
        Toast.makeText(requireContext(), e.message ?: "连接失败", Toast.LENGTH_LONG).show()
        // runCatching keeps a failing log request from throwing out of the catch block.
        runCatching {
            val session = JisuSession(requireContext().applicationContext)
            JisuApi { session.token }.clientLog(
                tag = "tunnel",
                message = e.message ?: "connect_fail",
                code = "CONNECT_FAIL",
                detail = JSONObject().put("nodeId", nodeId).put("mode", requireContext().applicationContext.getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE).getString("proxy_mode", "smart") ?: "smart"),
            )
        }
    } finally {
        connecting = false
        refreshPowerUi()
    }
}
