/*
 * Reads the guest config and returns true only when data.is_email_verify equals 1; any exception
 * yields false.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater

class RequiredEmailVerifyCheck {
    suspend operator fun invoke(): Boolean = try {
        val json = Updater.get(Updater.getAPI_ROOT() + "/guest/comm/config", null)
        json.getJSONObject("data").optInt("is_email_verify", 0) == 1
    } catch (e: Exception) {
        false
    }
}
