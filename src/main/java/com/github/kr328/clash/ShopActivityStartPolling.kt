/*
 * Waits for an order to be paid by checking its status on the IO dispatcher. On success it logs an
 * analytics event, shows a toast, schedules an account sync and launches onPaymentComplete in the
 * lifecycle scope.
 */
package com.github.kr328.clash

import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ShopActivity.startPolling(authData: String, tradeNo: String) {
            // Polls the order every 5 seconds, up to 200 times; status 3 means paid
            for (i in 0 until 200) {
                // The delay comes first, so the first check runs 5 seconds after the call, and the
                // loop gives up after about 1000 seconds.
                delay(5000)
                val status = withContext(Dispatchers.IO) { checkOrderStatus(authData, tradeNo) }
                if (status == 3) {
                    Analytics.event("商城", "支付成功", null)
                    showToast(getString(R.string.shop_pay_success), true)
                    AccountProfileHelper.scheduleSync(this, authData, true)
                    lifecycleScope.launch { onPaymentComplete(authData) }
                    return
                }
            }
            // This is reached only on timeout, which logs the event but shows the user nothing.
            Analytics.event("商城", "支付超时", null)
}
