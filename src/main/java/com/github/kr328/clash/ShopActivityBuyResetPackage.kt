/*
 * Fetches payment methods off the main thread, then opens the purchase dialog for the plan's reset
 * price; an empty list or any exception ends in a toast instead.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopActivity.buyResetPackage(authData: String, plan: ShopActivityPlan) {
    try {
        val methods = withContext(Dispatchers.IO) {
            methods(authData)
        }

        if (methods.isEmpty()) {
            showToast(getString(R.string.shop_no_payment_methods), true)
            return
        }

        showPurchaseDialog(authData, plan, "reset_price", methods)
    } catch (error: Exception) {
        showErrorToast(error.message ?: "Error", false)
    }
}
