/*
 * Posts an empty JSON body to the newbie reward endpoint, toasts the server's message or a fixed
 * fallback, then saves freshly fetched user info and refreshes the banners; any failure instead
 * toasts the error.
 */
package com.github.kr328.clash.jisu.ui

import android.widget.Toast
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import org.json.JSONObject

suspend fun HomeFragment.claimNewbieReward(session: JisuSession) {
    try {
        val result = JisuApi(JisuSession(requireContext().applicationContext)::getToken).post("/reward/newbie.php", JSONObject(), true)
        Toast.makeText(requireContext(), result.optString("message").ifBlank { "\u9886\u53d6\u6210\u529f" }, Toast.LENGTH_SHORT).show()
        session.saveUser(JisuApi(JisuSession(requireContext().applicationContext)::getToken).userInfo())
        refreshBanners()
    } catch (e: Exception) {
        // A 401 code also calls the activity's session-expired handler, and the toast below still
        // runs.
        if (e is JisuApiException && e.code == 401) (activity as? JisuMainActivity)?.onSessionExpired()
        Toast.makeText(requireContext(), e.message ?: "\u9886\u53d6\u5931\u8d25", Toast.LENGTH_SHORT).show()
    }
}
