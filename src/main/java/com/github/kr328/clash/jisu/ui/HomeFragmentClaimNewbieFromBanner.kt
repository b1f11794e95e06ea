/*
 * Claims the newbie reward with an empty JSON POST and shows the server's message, or a fixed
 * fallback when it is blank. It then re-fetches the user, stores that JSON and a token in the
 * "jisu_session" preferences, and refreshes the banners.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Context
import android.widget.Toast
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import org.json.JSONObject

internal suspend fun HomeFragment.claimNewbieFromBanner() {
    try {
        val appCtx = requireContext().applicationContext
        val session = JisuSession(appCtx)
        val api = JisuApi { session.token }
        val result = api.post("/reward/newbie.php", JSONObject(), true)
        Toast.makeText(requireContext(), result.optString("message").ifBlank { "领取成功" }, Toast.LENGTH_SHORT).show()
        val user = api.userInfo()
        val prefs = requireContext().applicationContext.getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
        // The token is the fresh one from userInfo if it is non-blank, otherwise the stored one;
        // if both are blank, null is written, which removes the key.
        prefs.edit()
            .putString("user_json", user.toString())
            .putString("token", user.optString("token").ifBlank { null } ?: prefs.getString("token", null).orEmpty().ifBlank { null })
            .apply()
        refreshBanners()
    }
    catch (e: Exception) {
        // Any failure here skips every later step, including refreshBanners.
        Toast.makeText(requireContext(), e.message ?: "领取失败", Toast.LENGTH_SHORT).show()
    }
}
