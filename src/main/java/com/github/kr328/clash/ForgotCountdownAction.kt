/*
 * Runs a 60-second countdown on the forgot-password send button, disabled and showing seconds
 * left, then re-enables it with its send label.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.delay

class ForgotCountdownAction(private val activity: AuthActivity) {
    suspend operator fun invoke() {
        for (sec in 60 downTo 1) {
            activity.binding.btnForgotSend.isEnabled = false
            activity.binding.btnForgotSend.text = activity.getString(R.string.auth_code_countdown, sec)
            // Cancellation during this delay skips the restore, leaving the button disabled with
            // the last count.
            delay(1_000)
        }
        activity.binding.btnForgotSend.isEnabled = true
        activity.binding.btnForgotSend.text = activity.getString(R.string.forgot_send_code)
    }
}
