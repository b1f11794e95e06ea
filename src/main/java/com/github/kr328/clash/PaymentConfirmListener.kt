/*
 * Turns the chosen payment method into an order: reads the checked radio button, closes the
 * dialog, then starts handlePay in the activity's lifecycle scope, with or without coupon data
 * depending on noCoupon.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.meta.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PaymentConfirmListener(
    val paymentMethods: List<V2BoardApi.PaymentMethod>,
    val group: RadioGroup,
    val dialog: AlertDialog,
    val noCoupon: Boolean,
    val activity: ShopActivity,
    val authData: String,
    val plan: ShopActivityPlan,
    val period: ShopActivityPlanPeriod,
    val couponRef: Ref.ObjectRef<V2BoardApi.Coupon?>,
    val defaultCode: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val checkedId = group.checkedRadioButtonId
        // The checked button id is used directly as the index into paymentMethods, so ids must
        // equal list positions; with nothing checked the id is -1 and the lookup throws.
        val methodId = paymentMethods[checkedId].id

        dialog.dismiss()

        if (noCoupon) {
            Analytics.event("商城", "确认并支付", null)
            activity.showToast(activity.getString(R.string.shop_creating_order), false)
            activity.lifecycleScope.launch {
                handlePay(activity, period, null, plan, authData, methodId, null)
            }
        } else {
            // The coupon held in couponRef wins; when none is set, defaultCode is sent instead and
            // freeCoupon is null.
            val couponCode = couponRef.element?.code ?: defaultCode
            Analytics.event("商城", "购买-" + plan.name, null)
            val freeCoupon = couponRef.element
            activity.showToast(activity.getString(R.string.shop_creating_order), false)
            activity.lifecycleScope.launch {
                handlePay(activity, period, freeCoupon, plan, authData, methodId, couponCode)
            }
        }
    }
}
