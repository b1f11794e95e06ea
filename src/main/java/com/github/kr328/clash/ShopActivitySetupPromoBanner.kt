/*
 * Checks the promo coupon off the main thread and caches the result under its code. The floating
 * banner is shown only when the coupon is valid and no banner exists yet.
 */
package com.github.kr328.clash

import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShopActivity.setupPromoBanner(parent: FrameLayout, authData: String, yearPlan: ShopActivity.Plan) {
            val available = withContext(Dispatchers.IO) {
                setupPromoBannerOk(authData, yearPlan)
            }
            ShopActivity.promoResultCache["Clash2026"] = available
            if (available && promoBanner == null) showPromoFloat(parent, authData)
}
