/*
 * Resets a forgotten password on the IO dispatcher and then treats the server's reply as a fresh
 * sign-in. It stores the auth data, the email and any token in the "v2board_auth" preferences,
 * records analytics and schedules an account sync. It then closes AuthActivity with RESULT_OK. On
 * any exception only the reset button is re-enabled and a localized error is shown.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetPassword(activity: AuthActivity, email: String, code: String, password: String) {
    try {
        val result = withContext(Dispatchers.IO) {
            // Updater takes the password before the code, unlike this function's parameter order.
            Updater.forgetPassword(email, password, code)
        }
        Analytics.event("账号", "重置密码")
        // The resend countdown that sendForgotCode started is no longer needed once the reset
        // succeeds.
        activity.forgotCountdownJob?.cancel()
        activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit()
            .putString("auth_data", result.authData)
            .putString("email", result.email)
            .apply()
        // The subscribe token is only stored when the server returned one
        if (result.token.isNotEmpty()) {
            activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit()
                .putString("subscribe_token", result.token)
                .apply()
        }
        Analytics.setUser(result.email)
        AccountProfileHelper.scheduleSync(activity, result.authData, false)
        Analytics.event("账号", "登录")
        activity.showToast(activity.getString(R.string.auth_success_login), false)
        // RESULT_OK tells the launching screen that the user is now signed in before finish closes
        // this one.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    } catch (e: Exception) {
        // Restores only the reset button so the user can retry.
        activity.binding.btnForgotReset.isEnabled = true
        activity.showToast(activity.localizeError(e.message ?: "Error"), true)
    }
}
