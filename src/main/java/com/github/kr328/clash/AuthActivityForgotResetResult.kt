/*
 * Resets the password with the emailed code, then logs in with it and returns the login result.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater

/**
 * 重置密码后立即用新密码登录, 以获取新的认证信息.
 */
internal suspend fun forgotResetResult(email: String, emailCode: String, password: String) = Updater.run {
    resetPassword(email, emailCode, password)
    login(email, password)
}
