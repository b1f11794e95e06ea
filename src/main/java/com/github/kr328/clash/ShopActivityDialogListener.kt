/*
 * Dialog button handler chosen by classId: 0 scrolls the shop content back to the top, and any
 * other value logs the user out by clearing stored credentials and the analytics identity, then
 * closes the activity.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.DialogInterface
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShopActivityDialogListener(
    private val activity: ShopActivity,
    private val classId: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> {
            Analytics.event("商城", "流量耗尽-升级", null)
            val scrollView = activity.binding.contentScroll
            // Scrolling by minus the current offsets lands at (0, 0); for example, scrollY 480
            // scrolls up by 480.
            scrollView.smoothScrollBy(-scrollView.scrollX, -scrollView.scrollY)
        }

            else -> {
                val prefs = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                prefs.edit {
                    remove("auth_data")
                    remove("email")
                    remove("subscribe_token")
                }
                Analytics.currentUid = null
                Analytics.tracker?.setUserId(null)
                Analytics.event("账号", "退出登录", null)
                // The logout call starts before finish() and runs on the IO dispatcher in the
                // activity's lifecycle scope.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    confirmLogout(activity)
                }
                activity.finish()
            }
        }
    }
}
