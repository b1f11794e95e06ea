/*
 * Holds three deferred actions behind one Function0, chosen by classId. Each branch casts four
 * untyped captured values to what it needs. Branch 0 closes a popup dialog and opens a purchase
 * for a chosen plan, and branch 1 builds a ProxyMenu. Any other value launches an editable-text
 * coroutine on the main dispatcher within a preference-screen scope. A value of the wrong type for
 * the chosen branch fails with ClassCastException at invoke time.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.core.model.TunnelState.Mode
import com.github.kr328.clash.design.ProxyDesign
import com.github.kr328.clash.design.`ProxyDesign$$ExternalSyntheticLambda6`
import com.github.kr328.clash.design.component.ProxyMenu
import com.github.kr328.clash.design.preference.`EditableTextKt$editableText$2$2$1`
import com.github.kr328.clash.design.preference.`EditableTextKt$editableText$impl$1`
import com.github.kr328.clash.design.preference.`ScreenKt$preferenceScreen$impl$1`
import com.github.kr328.clash.design.preference.`TextAdapter$Companion$String$1`
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.MutablePropertyReference0Impl

class ShopActivityLambda27(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val classId: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        return when (classId) {
            0 -> {
                run {
                    // first is an array whose slot 0 may hold the popup. A null slot skips the
                    // dismiss, and other slots are never read.
                    val popupDialogs = (first as Array<AlertDialog?>)
                    popupDialogs[0]?.dismiss()
                    val plan = second as ShopActivity.Plan
                    // The event label ends with the plan's name, so a plan named Pro is logged as
                    // the fixed prefix followed by Pro.
                    Analytics.event("商城", "优惠浮窗-选套餐-" + plan.name, null)
                    // The purchase opens in a coroutine on the activity's lifecycleScope, using
                    // the preset string from fourth and the plan from second.
                    val preset = fourth as String
                    ((third as ShopActivity).lifecycleScope).launch {
                        (third).openPurchaseWithPreset(preset, plan)
                    }
                    Unit
                }
            }
            1 -> {
                // second must be a ProxyDesign: it supplies menuView and requests, and together
                // with fourth it builds the ProxyDesign$$ExternalSyntheticLambda6 callback with id
                // 0. third is the tunnel Mode and fourth is the UiStore.
                ProxyMenu(
                    first as ProxyActivity,
                    (second as ProxyDesign).binding.menuView,
                    third as Mode,
                    fourth as UiStore,
                    second.requests,
                    `ProxyDesign$$ExternalSyntheticLambda6`(second, 0, fourth),
                )
            }
            else -> {
                // first is the scope to launch in and is also passed into the coroutine body.
                // third is the string TextAdapter and fourth is the property reference.
                run {
                    (first as `ScreenKt$preferenceScreen$impl$1`).launch(
                        Dispatchers.Main,
                        CoroutineStart.DEFAULT,
                        `EditableTextKt$editableText$2$2$1`(
                            second as `EditableTextKt$editableText$impl$1`,
                            first,
                            third as `TextAdapter$Companion$String$1`,
                            null,
                            fourth as MutablePropertyReference0Impl,
                        ),
                    )
                    Unit
                }
            }
        }
    }
}
