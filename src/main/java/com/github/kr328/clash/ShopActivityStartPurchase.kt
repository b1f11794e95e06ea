/*
 * Loads the purchase methods on the IO dispatcher and opens the purchase dialog for the chosen
 * period. An empty list shows a notice toast, and any exception shows its message as an error
 * toast.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShopActivity.startPurchase(authData: String, plan: ShopActivity.Plan, periodField: String) {
            try {
            val methods = withContext(Dispatchers.IO) { loadPurchaseMethods(authData) }
            if (methods.isEmpty()) { showToast(getString(R.string.shop_no_payment_methods), true); return }
            showPurchaseDialog(authData, plan, periodField, methods)
        } catch (e: Exception) {
            showErrorToast(e.message ?: "Error", false)
        }
}
