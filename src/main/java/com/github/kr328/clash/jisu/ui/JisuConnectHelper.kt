package com.github.kr328.clash.jisu.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.LineCheck
import com.github.kr328.clash.jisu.clash.JisuProfileConnect
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import kotlinx.coroutines.delay

/**
 * Connects to one line: asks the server whether it may be used, writes a core config for it in the
 * chosen mode, imports that as the active profile, gets the VPN permission and starts the core
 * service, waiting up to startWaitRounds × 100 ms for it to report running.
 */
class JisuConnectHelper(
    val context: Context,
    private val session: JisuSession,
    private val api: JisuApi,
    private val startWaitRounds: Int,
) {
    suspend fun prepareAndStart(
        nodeId: String,
        mode: String,
        finishCurrent: Boolean,
        askVpnPermission: suspend (Intent) -> Boolean,
    ) {
        val check = api.checkLine(nodeId)
        if (!check.allowed) error(check.reason.ifBlank { "该线路暂不可用" })
        session.saveCachedLineCheck(check)
        JisuProfileConnect(context, session).applyProfile(buildYaml(check, mode), check.name.ifBlank { nodeId })
        VpnService.prepare(context)?.let { if (!askVpnPermission(it)) error("未授予 VPN 权限") }
        if (finishCurrent) context.stopClashService()
        context.startClashService()
        repeat(startWaitRounds) {
            if (Remote.broadcasts.clashRunning) return
            delay(100)
        }
        if (!Remote.broadcasts.clashRunning) error("加速服务启动失败")
    }

    /** Restarts the running service on the line and mode given. */
    suspend fun reconnect(nodeId: String, mode: String, askVpnPermission: suspend (Intent) -> Boolean) =
        prepareAndStart(nodeId, mode, finishCurrent = true, askVpnPermission = askVpnPermission)

    companion object {
        /** "global" sends everything through the line; "smart" (and "rule") proxies by rules. */
        fun buildYaml(check: LineCheck, mode: String): String {
            val server = check.server ?: error("线路缺少服务器地址")
            val port = check.port ?: error("线路缺少端口")
            val name = check.name.ifBlank { check.nodeId }
            return buildString {
                append("mixed-port: 7890\n")
                append("mode: ").append(if (mode == "global") "global" else "rule").append('\n')
                append("proxies:\n")
                append("  - name: ").append(quote(name)).append('\n')
                append("    type: ").append(check.protocol ?: "ss").append('\n')
                append("    server: ").append(quote(server)).append('\n')
                append("    port: ").append(port).append('\n')
                check.password?.let { append("    password: ").append(quote(it)).append('\n') }
                check.cipher?.let { append("    cipher: ").append(it).append('\n') }
                append("    udp: ").append(check.udp).append('\n')
                append("proxy-groups:\n")
                append("  - name: PROXY\n    type: select\n    proxies: [").append(quote(name)).append("]\n")
                append("rules:\n")
                append("  - GEOIP,CN,DIRECT\n")
                append("  - MATCH,PROXY\n")
            }
        }

        private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
