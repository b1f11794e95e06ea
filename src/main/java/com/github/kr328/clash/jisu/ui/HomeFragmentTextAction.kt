package com.github.kr328.clash.jisu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * classId 0 connects to the line with the given id; any other id copies the text as diagnostics.
 */
class HomeFragmentTextAction(
    private val fragment: HomeFragment,
    private val value: String,
    private val classId: Int,
) : () -> Unit {
    /**
     * requireContext throws if the fragment is no longer attached, so this must run only while it
     * is.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                fragment.startConnect(value)
            }

            else -> {
                val cm = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The label "diagnose" only describes the clip; the pasted text is value alone.
                cm.setPrimaryClip(ClipData.newPlainText("diagnose", value))
                Toast.makeText(fragment.requireContext(), "已复制诊断信息", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
