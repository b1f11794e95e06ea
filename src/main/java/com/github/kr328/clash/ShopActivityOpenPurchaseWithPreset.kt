/*
 * Loads the preset payment methods on the IO dispatcher and opens the purchase dialog fixed to the
 * year_price period. An empty method list shows a toast, and any exception shows its message as an
 * error toast.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShopActivity.openPurchaseWithPreset(authData: String, plan: ShopActivity.Plan) {
            try {
            val methods = withContext(Dispatchers.IO) { loadPresetPaymentMethods(authData) }
            if (methods.isEmpty()) { showToast(getString(R.string.shop_no_payment_methods), true); return }
            showPurchaseDialog(authData, plan, "year_price", methods)
        } catch (e: Exception) {
            showErrorToast(e.message ?: "Error", false)
        }
}
