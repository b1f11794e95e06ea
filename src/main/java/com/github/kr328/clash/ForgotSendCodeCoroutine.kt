/*
 * Requests a verification email off the main thread. On success it records the address and
 * restarts the resend countdown in the activity's lifecycle scope. On failure it re-enables the
 * send button and shows a localized error.
 */
package com.github.kr328.clash

import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun sendForgotCode(activity: AuthActivity, email: String) {
    try {
        withContext(Dispatchers.IO) {
            Updater.sendEmailVerify(email)
        }
        // Set only after a successful send, so a failed request leaves the previous address in
        // place.
        activity.forgotSentEmail = email
        Analytics.event("账号", "发送验证码")
        activity.showToast(activity.getString(R.string.forgot_code_sent), true)
        activity.forgotCountdownJob?.cancel()
        // The old job is cancelled first so only one countdown runs, and lifecycleScope stops it
        // when the activity is destroyed.
        activity.forgotCountdownJob = activity.lifecycleScope.launch { activity.startForgotCountdown() }
    } catch (e: Exception) {
        activity.binding.btnForgotSend.isEnabled = true
        activity.showToast(activity.localizeError(e.message ?: "Error"), true)
    }
}
