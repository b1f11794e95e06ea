/*
 * When the dialog held in ref is dismissed, this clears the activity's accountDialog, but only if
 * accountDialog is still that same instance.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ShopActivityAccountDialogDismissListener(
    private val activity: ShopActivity,
    private val ref: Ref.ObjectRef<*>,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface) {
        val dialogRef = ref.element as AlertDialog?
            ?: throw UninitializedPropertyAccessException("lateinit property dialogRef has not been initialized")
        // The identity check means a newer dialog stored in accountDialog since then is left in
        // place.
        if (activity.accountDialog === dialogRef) {
            activity.accountDialog = null
        }
    }
}
