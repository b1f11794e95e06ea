/*
 * Counts down from 60 to 1 on the send-code button, disabled and showing the remaining seconds,
 * then re-enables it with its send label.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.delay

class CodeCountdownAction(private val activity: AuthActivity) {
    suspend operator fun invoke() {
        for (sec in 60 downTo 1) {
            activity.binding.btnSendCode.isEnabled = false
            activity.binding.btnSendCode.text = activity.getString(R.string.auth_code_countdown, sec)
            // If cancelled here, the final restore never runs.
            delay(1_000)
        }
        activity.binding.btnSendCode.isEnabled = true
        activity.binding.btnSendCode.text = activity.getString(R.string.auth_send_code)
    }
}
