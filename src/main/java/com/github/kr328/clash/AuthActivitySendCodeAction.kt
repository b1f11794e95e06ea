/*
 * Requests a verification code for the email off the main thread, then shows a toast and restarts
 * the activity's send-button countdown.
 */
package com.github.kr328.clash

import androidx.lifecycle.lifecycleScope
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthActivitySendCodeAction(private val activity: AuthActivity, private val email: String) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) { sendCodeRequest(email) }
            activity.showToast(activity.getString(R.string.forgot_code_sent), true)
            // Cancel any running countdown so two loops never write to the same button.
            activity.countdownJob?.cancel()
            activity.countdownJob = activity.lifecycleScope.launch { CodeCountdownAction(activity).invoke() }
        } catch (e: Exception) {
            // Re-enable the send button so the user can retry after a failure.
            activity.binding.btnSendCode.isEnabled = true
            activity.showToast(activity.localizeError(e.message ?: "Error"), true)
        }
    }
}
