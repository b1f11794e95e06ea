/*
 * Runs an entry from the account menu. Both branches first dismiss the dialog held in ref. classId
 * 0 then opens a change-password form, and any other value asks the user to confirm logout. The
 * ref must already hold a dialog when invoke runs, or it throws
 * UninitializedPropertyAccessException.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import com.github.metacubex.clash.meta.R
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class ShopActivityAccountMenuAction(
    private val ref: Ref.ObjectRef<*>,
    private val activity: ShopActivity,
    private val classId: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        val dialogRef = ref.element as AlertDialog?
            ?: throw UninitializedPropertyAccessException("lateinit property dialogRef has not been initialized")
        if (classId == 0) {
            dialogRef.dismiss()
            val view = activity.layoutInflater.inflate(R.layout.design_change_password, null)
            val editOld = view.findViewById<TextInputEditText>(R.id.edit_old_password)
            val editNew = view.findViewById<TextInputEditText>(R.id.edit_new_password)
            val editConfirm = view.findViewById<TextInputEditText>(R.id.edit_new_password_confirm)

            // The positive button gets a null listener here, and its real handler is attached
            // after show().
            val dialog = AlertDialog.Builder(activity as android.content.Context)
                .setTitle(R.string.account_change_password)
                .setView(view)
                .setPositiveButton(R.string.account_change_password, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()

            dialog.show()
            // Replacing the button's click listener stops the default dismiss, so the form stays
            // open when validation fails. getButton only returns the button once the dialog is
            // shown, so this call must follow show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                ShopActivityChangePasswordSubmit(editOld, editNew, editConfirm, activity, dialog)
            )
            return Unit
        } else {
            dialogRef.dismiss()
            val ctx = activity as android.content.Context
            AlertDialog.Builder(ctx)
                .setMessage(R.string.account_logout_confirm)
                .setPositiveButton(R.string.account_logout, ShopActivityLambda9(activity, 1))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return Unit
        }
    }
}
