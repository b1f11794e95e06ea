/*
 * Asks the server whether registration needs email verification, stores the answer on the
 * activity, and shows the registration-code row only when it does.
 */
package com.github.kr328.clash

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchSiteConfigAction(private val activity: AuthActivity) {
    suspend operator fun invoke() {
        activity.requireEmailVerify = withContext(Dispatchers.IO) { RequiredEmailVerifyCheck().invoke() }
        activity.binding.rowRegCode.visibility =
            if (activity.requireEmailVerify) View.VISIBLE else View.GONE
    }
}
