/*
 * Writes the chosen proxy mode to "proxy_mode" and re-applies the mode labels. It then shows a
 * flash and reconnects a running service.
 */
package com.github.kr328.clash.jisu.ui

import android.view.View
import android.widget.TextView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.remote.Remote

/**
 * Switches the proxy mode: classId 0 selects global mode, any other id smart mode.
 */
class HomeFragmentModeClickListener(
    private val session: JisuSession,
    private val fragment: HomeFragment,
    private val modeLabel: TextView,
    private val modeHint: TextView,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                // Tapping the mode already in effect does nothing, so there is no write, flash or
                // reconnect. When the service is stopped, only the preference and labels change.
                if (session.mode != "global") {
                    session.prefs.edit().putString("proxy_mode", "global").apply()
                    HomeFragment.onViewCreatedApplyModeUi(session, modeLabel, modeHint, fragment)
                    fragment.flash("已切换：全局模式")
                    if (Remote.broadcasts.clashRunning) {
                        fragment.reconnectAfterLineChange()
                    }
                }
                return
            }

            else -> {
                // Every classId other than 0 selects smart mode.
                if (session.mode != "smart") {
                    session.prefs.edit().putString("proxy_mode", "smart").apply()
                    HomeFragment.onViewCreatedApplyModeUi(session, modeLabel, modeHint, fragment)
                    fragment.flash("已切换：智能模式")
                    if (Remote.broadcasts.clashRunning) {
                        fragment.reconnectAfterLineChange()
                    }
                }
                return
            }
        }
    }
}
