/*
 * Sends a verification email, leaving threading and exceptions to callers.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater

internal suspend fun sendCodeEmail(email: String) {
    Updater.sendEmailVerify(email)
}
