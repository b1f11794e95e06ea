/*
 * Signs in with email and password on the IO dispatcher. It saves the returned auth data and
 * email, plus the subscribe token when one is present, into the "v2board_auth" preferences. It
 * then sets the analytics user, schedules an account sync and closes AuthActivity with RESULT_OK.
 * Any exception re-enables the whole form and shows a localized message, falling back to "Error"
 * when the exception has none.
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

internal suspend fun doLogin(activity: AuthActivity, email: String, password: String) {
    try {
        val result = withContext(Dispatchers.IO) {
            Updater.login(email, password)
        }
        // apply writes asynchronously. The token is saved by a separate edit below.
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
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    } catch (e: Exception) {
        // Unlike the reset flow, the entire form is restored rather than a single button.
        activity.setFormEnabled(true)
        activity.showToast(activity.localizeError(e.message ?: "Error"), true)
    }
}
