/*
 * Cancels the pending order behind a payment dialog when it closes without confirmation, logging
 * an abandon event first.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentDismissListener(
    val confirmed: Ref.BooleanRef,
    val activity: ShopActivity,
    val authData: String,
    val tradeNo: String
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (!confirmed.element) {
            Analytics.event("商城", "放弃支付", null)
            // The cancel request runs on the IO dispatcher, tied to the activity's lifecycle
            // scope.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                cancelPendingOrder(authData, tradeNo)
            }
        }
    }
}
