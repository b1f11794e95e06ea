/*
 * Holds two data classes that bundle dialog views and list-row content for the code that builds
 * dialogs.
 */
package com.github.kr328.clash.jisu.ui

import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

class JisuDialogs {
    data class FormBind(
        val field1: EditText,
        val field2: EditText,
        val field3: EditText,
        val send: TextView,
        val dialog: AlertDialog
    )

    /**
     * The action label and click handler default to null, so a row may have no action.
     */
    data class ListItem(
        val title: String,
        val subtitle: String,
        val actionLabel: String? = null,
        val onClick: (() -> Unit)? = null
    )

}
