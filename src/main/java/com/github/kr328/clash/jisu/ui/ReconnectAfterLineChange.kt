/*
 * Reconnects to the given node in the session's current mode, passing requestVpnPermission as the
 * permission callback, and reports the outcome by toast and flash; the connecting flag is cleared
 * and the power UI refreshed in every case.
 */
package com.github.kr328.clash.jisu.ui

import android.widget.Toast
import com.github.kr328.clash.jisu.Jisu

suspend fun HomeFragment.reconnectAfterLineChange(nodeId: String) {
    try {
        Jisu.connect(requireContext()).reconnect(nodeId, Jisu.session(requireContext()).mode) { requestVpnPermission(it) }
        flash("\u5df2\u6309\u65b0\u6a21\u5f0f\u91cd\u8fde")
    } catch (e: Exception) {
        val msg = e.message.orEmpty()
        // Host-resolution errors get a fixed hint instead of the raw message.
        val text = if (msg.contains("Unable to resolve host", ignoreCase = true) || msg.contains("No address associated", ignoreCase = true)) {
            "\u7f51\u7edc\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u5148\u65ad\u5f00\u52a0\u901f\u540e\u518d\u5207\u6362\u6a21\u5f0f"
        } else msg.ifBlank { "\u91cd\u8fde\u5931\u8d25" }
        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show(); flash(text)
    } finally { connecting = false; refreshPowerUi() }
}
