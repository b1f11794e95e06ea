/*
 * Confirms a checkout: flags it confirmed, closes the dialog, logs an event, shows a toast and
 * runs doCheckout in the activity's lifecycle scope.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.meta.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class CheckoutListener(
    val confirmed: Ref.BooleanRef,
    val dialog: AlertDialog,
    val activity: ShopActivity,
    val authData: String,
    val periodKey: String,
    val planId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Set before dismiss() so a dismiss listener that shares this flag sees the close as
        // confirmed, not abandoned.
        confirmed.element = true
        dialog.dismiss()
        Analytics.event("商城", "确认并支付", null)
        activity.showToast(activity.getString(R.string.shop_processing), false)

        activity.lifecycleScope.launch {
            doCheckout(activity, authData, periodKey, planId)
        }
    }
}
