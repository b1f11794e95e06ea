/*
 * A click listener whose only effect is to dismiss the given dialog, whichever view was clicked.
 */
package com.github.kr328.clash.jisu.ui

import android.view.View

import androidx.appcompat.app.AlertDialog

class JisuDialogsDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
