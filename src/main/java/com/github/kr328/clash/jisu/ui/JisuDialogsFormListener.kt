/*
 * On click, passes the form binding from a shared reference to the callback; the reference may be
 * filled after the listener is built but must be set before any click.
 */
package com.github.kr328.clash.jisu.ui

import android.view.View

import kotlin.jvm.internal.Ref

class JisuDialogsFormListener(
    private val callback: ((JisuDialogs.FormBind) -> Unit)?,
    private val refBind: Ref.ObjectRef<JisuDialogs.FormBind?>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If the callback is null, the safe call skips the argument, so nothing is thrown.
        callback?.invoke(
            refBind.element
                ?: throw UninitializedPropertyAccessException("lateinit property bind has not been initialized")
        )
    }
}
