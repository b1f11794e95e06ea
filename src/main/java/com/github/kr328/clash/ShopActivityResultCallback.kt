/*
 * Activity result handler dispatched by classId: 0 refreshes the shop after a successful result, 1
 * retries an install, and anything else forwards a Boolean result to a scanner lambda.
 */
package com.github.kr328.clash

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import io.github.g00fy2.quickie.`QRScannerActivity$$ExternalSyntheticLambda0`
import kotlinx.coroutines.launch

class ShopActivityResultCallback(
    private val classId: Int,
    private val target: Any
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        // target must match the type its branch casts to; a mismatch throws ClassCastException.
        when (classId) {
            0 -> {
                // Only RESULT_OK counts; trafficPrompted is reset before setupHeader, and
                // authLauncher then runs in the activity's lifecycle scope.
                if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                    val activity = target as ShopActivity
                    activity.trafficPrompted = false
                    activity.setupHeader()
                    activity.lifecycleScope.launch {
                        activity.authLauncher()
                    }
                }
            }

            1 -> {
                (target as InstallUpdateActivity).tryInstall()
            }

            else -> {
                (target as `QRScannerActivity$$ExternalSyntheticLambda0`).invoke(result as Boolean?)
            }
        }
    }
}
