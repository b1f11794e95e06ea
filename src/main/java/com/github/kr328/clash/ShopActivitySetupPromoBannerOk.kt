/*
 * Returns true only when the coupon check for the year plan returns without throwing.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater

internal fun ShopActivity.setupPromoBannerOk(authData: String, yearPlan: ShopActivity.Plan): Boolean {
            return runCatching { Updater.checkCoupon(yearPlan.id, authData, "Clash2026") }.isSuccess
}
