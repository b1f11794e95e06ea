/*
 * Handles taps on the shop's account rows and picks one of three actions by classId. 1 copies s as
 * the email address, 0 copies s as the subscription link, and any other value starts a
 * reset-package purchase for s.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.meta.R

class ShopActivityAccountClickListener(
    private val activity: ShopActivity,
    private val s: String?,
    private val classId: Int,
) : View.OnClickListener {

    /**
     * The two-argument form sets classId to 2, which leads to the reset-package branch of onClick.
     */
    constructor(activity: ShopActivity, s: String?) : this(activity, s, 2)

    override fun onClick(view: View) {
        if (classId == 1) {
            activity.copyToClipboard("email", s)
            activity.showToast(activity.getString(R.string.shop_account_email_copied), false)
        } else if (classId != 0) {
            // If s is null, nothing happens: no analytics event, no dismiss and no purchase.
            if (s != null) {
                Analytics.event("商城", "重置流量", null)
                val dialog = activity.accountDialog
                dialog?.dismiss()
                activity.buyResetPackage(s)
            }
        } else {
            activity.copyToClipboard("subscribe", s)
            Analytics.event("商城", "复制订阅", null)
            activity.showToast(activity.getString(R.string.shop_url_copied), false)
        }
    }
}
