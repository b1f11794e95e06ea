/*
 * Creates an account on the IO dispatcher, then signs the user in with the returned credentials.
 * It stores the auth data, the email and the optional token in "v2board_auth". It then tags
 * analytics and schedules a sync before finishing with RESULT_OK. Failures re-enable the form and
 * show a localized error.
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

internal suspend fun doRegister(activity: AuthActivity, email: String, password: String, code: String) {
    try {
        val result = withContext(Dispatchers.IO) {
            // The code is sent only when activity.requireEmailVerify is true. For example, with
            // verification off, a typed code "123456" is replaced by null.
            Updater.register(email, password, if (activity.requireEmailVerify) code else null)
        }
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
        // Registration logs its own event and success toast instead of the login ones.
        Analytics.event("账号", "注册")
        activity.showToast(activity.getString(R.string.auth_success_register), false)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    } catch (e: Exception) {
        activity.setFormEnabled(true)
        activity.showToast(activity.localizeError(e.message ?: "Error"), true)
    }
}
