package com.github.kr328.clash.jisu.ui

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AlertDialog

class JisuDialogsClickListener(
    private val dialog: AlertDialog,
    private val callback: (() -> Unit)?,
    private val postToMain: Boolean = true
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The dialog is always dismissed before the callback runs, in both branches.
        dialog.dismiss()
        // Either defer the callback to the main looper or run it right away
        if (postToMain) {
            // Posting delays the callback until this click handler has returned.
            Handler(Looper.getMainLooper()).post {
                callback?.invoke()
            }
        } else {
            callback?.invoke()
        }
    }
}
