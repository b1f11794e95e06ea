package com.github.kr328.clash

import android.view.View

class ShopActivityClickListener(
    private val classId: Int,
    private val function: Function0<Any>,
) : View.OnClickListener {

    /**
     * Every classId runs the same function.
     */
    override fun onClick(view: View) {
        function.invoke()
    }
}
