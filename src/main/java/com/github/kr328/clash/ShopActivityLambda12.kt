/*
 * Holds three unrelated deferred actions behind one Function0 and chooses among them by classId.
 * Each branch casts three untyped captured values to the types it needs. Branch 0 dismisses the
 * dialog held in a Ref and opens OrdersActivity, and branch 1 builds an AccessControlMenu. Branch
 * 2 and any other value launch an editor coroutine on the main dispatcher in a preference-screen
 * scope: 2 for a text list, everything else for a text map. Passing values of the wrong type for
 * the chosen classId fails with ClassCastException when invoke runs.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Intent
import com.github.kr328.clash.design.AccessControlDesign
import com.github.kr328.clash.design.component.AccessControlMenu
import com.github.kr328.clash.design.preference.`EditableTextListKt$editableTextList$2$1$1`
import com.github.kr328.clash.design.preference.`EditableTextListKt$editableTextList$impl$1`
import com.github.kr328.clash.design.preference.`EditableTextMapKt$editableTextMap$2$1$1`
import com.github.kr328.clash.design.preference.`EditableTextMapKt$editableTextMap$impl$1`
import com.github.kr328.clash.design.preference.`ScreenKt$preferenceScreen$impl$1`
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlin.jvm.internal.Ref

class ShopActivityLambda12(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val classId: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        // The local names do not follow the constructor order: captured is first,
        // capturedPlanTitle is second, and capturedActivity is third.
        val captured: Any = first
        val capturedActivity: Any = third
        val capturedPlanTitle: Any = second
        return when (classId) {
            0 -> {
                run {
                    // Here first must be a Ref.ObjectRef that already holds an AlertDialog. An
                    // empty ref throws instead of dismissing.
                    val dialog = (captured as Ref.ObjectRef<*>).element as AlertDialog?
                        ?: throw UninitializedPropertyAccessException("lateinit property dialogRef has not been initialized")
                    // After the dismiss, second starts the activity and third serves as the
                    // Intent's context, so both must be ShopActivity instances.
                    dialog.dismiss()
                    Analytics.event("商城", "查看订单", null)
                    (capturedPlanTitle as ShopActivity).startActivity(
                        Intent(capturedActivity as ShopActivity, OrdersActivity::class.java)
                    )
                }
            }
            1 -> {
                // first is the AccessControlActivity, second is the AccessControlDesign that
                // supplies menuView and requests, and third is the UiStore. The new menu object is
                // the value returned.
                val design = capturedPlanTitle as AccessControlDesign
                AccessControlMenu(
                    captured as AccessControlActivity,
                    design.binding.menuView,
                    capturedActivity as UiStore,
                    design.requests,
                )
            }
            2 -> {
                // first serves both as the scope to launch in and as an argument to the coroutine
                // body. third is passed along as a MutablePropertyReference0Impl.
                run {
                    (captured as `ScreenKt$preferenceScreen$impl$1`).launch(
                        Dispatchers.Main,
                        CoroutineStart.DEFAULT,
                        `EditableTextListKt$editableTextList$2$1$1`(
                            capturedPlanTitle as `EditableTextListKt$editableTextList$impl$1`,
                            captured,
                            null,
                            capturedActivity as MutablePropertyReference0Impl,
                        ),
                    )
                    Unit
                }
            }
            else -> {
                // Same shape as branch 2 but with the EditableTextMap types. This branch also
                // catches every classId other than 0, 1 and 2, such as 3 or -1.
                run {
                    (captured as `ScreenKt$preferenceScreen$impl$1`).launch(
                        Dispatchers.Main,
                        CoroutineStart.DEFAULT,
                        `EditableTextMapKt$editableTextMap$2$1$1`(
                            capturedPlanTitle as `EditableTextMapKt$editableTextMap$impl$1`,
                            captured,
                            null,
                            capturedActivity as MutablePropertyReference0Impl,
                        ),
                    )
                    Unit
                }
            }
        }
    }
}
