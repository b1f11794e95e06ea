/*
 * Validates the change-password form when its positive button is tapped. If all checks pass and a
 * stored auth_data value exists, it starts doChangePassword in the activity's lifecycle scope.
 * Each failed check shows an error toast and leaves the dialog open so the user can fix the input.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.github.metacubex.clash.meta.R
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class ShopActivityChangePasswordSubmit(
    private val oldPasswordInput: TextInputEditText,
    private val newPasswordInput: TextInputEditText,
    private val confirmPasswordInput: TextInputEditText,
    private val activity: ShopActivity,
    private val dialog: AlertDialog,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Null text becomes an empty string, so an untouched field fails the empty checks below.
        val oldPassword = oldPasswordInput.text?.toString().orEmpty()
        val newPassword = newPasswordInput.text?.toString().orEmpty()
        val confirmPassword = confirmPasswordInput.text?.toString().orEmpty()

        // Checks run in order and stop at the first failure: empty old password, empty new
        // password, then a mismatch. For example, new "abc" with confirm "abd" shows the mismatch
        // toast, and an empty confirm with a non-empty new password also counts as a mismatch.
        when {
            oldPassword.length == 0 -> activity.showToast(activity.getString(R.string.auth_error_password_empty), true)
            newPassword.length == 0 -> activity.showToast(activity.getString(R.string.auth_error_password_empty), true)
            newPassword != confirmPassword -> activity.showToast(activity.getString(R.string.auth_error_password_mismatch), true)
            else -> {
                // If auth_data is missing or empty, the handler ends without a toast and without
                // touching the buttons.
                val authData = activity
                    .getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                    .getString("auth_data", null)
                    ?.takeIf { it.isNotEmpty() }
                if (authData != null) {
                    // Disabling both buttons stops a second submit or a cancel from starting while
                    // the coroutine runs. doChangePassword receives the dialog along with the
                    // credentials.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                    activity.lifecycleScope.launch {
                        activity.doChangePassword(dialog, activity, authData, oldPassword, newPassword)
                    }
                }
            }
        }
    }
}
