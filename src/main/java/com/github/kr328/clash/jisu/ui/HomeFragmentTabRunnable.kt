/*
 * Runs a deferred tab action on the main activity, chosen by classId: the VIP tab, the invite tab,
 * or draining a pending tab.
 */
package com.github.kr328.clash.jisu.ui

import androidx.lifecycle.Lifecycle
import com.github.metacubex.clash.meta.R

/**
 * Deferred tab switches of the main activity, selected by classId.
 */
class HomeFragmentTabRunnable(private val activity: JisuMainActivity, private val classId: Int) :
    Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // Switches are skipped once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.switchTab(R.id.nav_vip)
                }
                return
            }

            1 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.switchTab(R.id.nav_invite)
                }
                return
            }

            else -> {
                // Draining waits for RESUMED. In any earlier state, this run does nothing.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    activity.drainPendingTab()
                }
                return
            }
        }
    }
}
