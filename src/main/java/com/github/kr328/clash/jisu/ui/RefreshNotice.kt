/*
 * Fetches the service notice and shows or hides the notice banner by its active flag, keeping the
 * title and message in fragment fields.
 */
package com.github.kr328.clash.jisu.ui

import android.view.View
import android.widget.TextView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.remote.Remote
import com.github.metacubex.clash.meta.R

suspend fun HomeFragment.refreshNotice() {
    // A failed fetch yields null, which hides the banner just like an inactive notice.
    val n = runCatching { JisuApi(JisuSession(requireContext().applicationContext)::getToken).serviceNotice() }.getOrNull()
    if (!isAdded) return
    val banner = view?.findViewById<View>(R.id.notice_banner) ?: return
    val text = view?.findViewById<TextView>(R.id.notice_banner_text) ?: return
    val active = n?.optBoolean("active") == true
    banner.visibility = if (active) View.VISIBLE else View.GONE
    if (n == null || !active) return
    noticeTitle = n.optString("title").ifBlank { "\u7ebf\u8def\u7ef4\u62a4\u4e2d" }
    noticeMessage = n.optString("message")
    // While Clash is running, a fixed suffix is appended to the title.
    text.text = if (Remote.broadcasts.clashRunning) {
        noticeTitle + "\uff08\u5df2\u8fde\u63a5\u4e5f\u4e0d\u4ee3\u8868\u80fd\u4e0a\u7f51\uff09"
    } else noticeTitle
}
