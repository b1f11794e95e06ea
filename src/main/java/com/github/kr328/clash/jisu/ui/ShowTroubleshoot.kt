/*
 * Builds a troubleshooting report and shows it in a confirmation dialog whose confirm button hands
 * the text to a text action. The report joins fixed advice, the node and mode saved in the
 * "jisu_session" preferences, and the live connection state. When the path health request
 * succeeds, it also adds the server's grade, probe results, upstream delay and tips.
 */
package com.github.kr328.clash.jisu.ui

import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.remote.Remote
import com.github.metacubex.clash.meta.R

import org.json.JSONArray

internal suspend fun HomeFragment.showTroubleshoot() {
    val prefs = requireContext().applicationContext.getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
    val sb = StringBuilder()
    sb.appendLine("【基础】")
    sb.appendLine("1. 请关闭系统「私人 DNS」或改为自动")
    sb.appendLine("2. 优先选择「推荐直连」线路（8443）")
    sb.appendLine("3. 确认已授予 VPN 权限")
    sb.appendLine("4. 可切换智能/全局模式后重连")
    sb.appendLine("5. 仍失败请换 Wi‑Fi/流量再试")
    sb.appendLine("")
    sb.appendLine("【当前】")
    sb.appendLine("节点: " + (prefs.getString("node_name", null) ?: "-"))
    sb.appendLine("ID: " + (prefs.getString("node_id", null) ?: "-"))
    sb.appendLine("模式: " + (prefs.getString("proxy_mode", "smart") ?: "smart"))
    // The running service is checked before the connecting flag, so a started tunnel shows as
    // connected even while connecting is still set.
    sb.appendLine("状态: " + when {
        Remote.broadcasts.clashRunning -> "已连接"
        connecting -> "连接中"
        else -> "未连接"
    })

    // Any failure here yields null, and the report then falls back to an "unavailable" note
    // instead of throwing.
    val health = runCatching {
        val session = JisuSession(requireContext().applicationContext)
        JisuApi { session.token }.pathHealth()
    }.getOrNull()

    if (health != null) {
        sb.appendLine("")
        sb.appendLine("【服务端路径】")
        sb.appendLine("通道评级: " + health.optString("grade") + " (healthy=" + health.optBoolean("healthy") + ")")
        // Appends one probe result line, skipped when the probe is absent.
        fun probeLine(key: String, label: String) {
            // A probe with ok=false prints its error text; missing fields read as 0 or an empty
            // string.
            val p = health.optJSONObject(key) ?: return
            val ok = p.optBoolean("ok")
            val ms = p.optInt("ms")
            val err = p.optString("error")
            sb.appendLine("$label: " + if (ok) "OK ${ms}ms" else "FAIL $err")
        }
        probeLine("relayInbound8443", "中继入站8443")
        probeLine("public8443", "公网8443")
        probeLine("relayInbound443", "中继入站443")
        probeLine("upstream8388", "上游8388")
        health.optJSONObject("upstreamProxyDelay")?.let { d ->
            if (d.has("delay")) {
                sb.appendLine("上游探测延迟: ${d.optInt("delay")}ms")
            }
        }
        val tips: JSONArray? = health.optJSONArray("tips")
        if (tips != null && tips.length() > 0) {
            sb.appendLine("")
            sb.appendLine("【提示】")
            for (i in 0 until tips.length()) {
                sb.appendLine("· " + tips.optString(i))
            }
        }
    } else {
        sb.appendLine("")
        sb.appendLine("（路径健康接口暂不可用）")
    }

    // Trimming drops the trailing newline left by the last appendLine; the same text goes to both
    // the dialog and the confirm action.
    val body = sb.toString().trim()
    JisuPress.confirm(
        requireContext(),
        "连接排查",
        body,
        okText = "复制诊断信息",
        cancelText = "关闭",
        iconRes = R.drawable.jisu_ic_robot,
        onConfirm = { HomeFragmentTextAction(this, body, 1)() },
    )
}
