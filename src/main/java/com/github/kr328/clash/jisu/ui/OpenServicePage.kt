package com.github.kr328.clash.jisu.ui

import android.content.Intent
import android.net.Uri
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.CancellationException

suspend fun HomeFragment.openServicePage() {
    try {
        // Any exception from loading the page or showing the dialog, except cancellation, skips the
        // dialog and opens the site directly.
        val page = JisuApi(JisuSession(requireContext().applicationContext)::getToken).contentPage("cs")
        JisuPress.confirm(
            requireContext(),
            page.title.ifBlank { "\u5ba2\u670d" },
            page.content.ifBlank { "https://service.example/" },
            "\u6253\u5f00\u7f51\u9875",
            "\u5173\u95ed",
            iconRes = R.drawable.jisu_ic_headset
        ) { selected ->
            if (selected) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/")))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Fall back to opening the service site directly
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/")))
    }
}
