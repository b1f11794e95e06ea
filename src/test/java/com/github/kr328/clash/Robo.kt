package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Backend

/** Shared test helpers: the backend stand-in, a signed-in session and waiting on the main looper. */
object Robo {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun backend(): Backend = Backend().start().pointAppHere()

    /** A fresh backend stand-in with a signed-in user and no pending tab; the core is stopped after each test. */
    abstract class SignedInTest {
        protected lateinit var backend: Backend
        protected lateinit var email: String

        @Before
        fun setUp() {
            backend = backend()
            email = signIn(backend)
            com.github.kr328.clash.jisu.ui.JisuMainActivity.pendingTabId = null
        }

        @After
        fun tearDown() {
            com.github.kr328.clash.service.CoreService.stop()
            backend.stop()
        }
    }

    /** Stores a signed-in user (as LoginActivity does) and returns its email. */
    fun signIn(backend: Backend, email: String = "u${System.nanoTime()}@example.com"): String {
        com.github.kr328.clash.jisu.JisuSession(app).saveUser(backend.signIn(email))
        return email
    }

    /** The test-only payment: the order turns paid and its plan's days are added to its account. */
    fun markPaid(backend: Backend, orderId: String) = synchronized(backend) {
        val acc = backend.accounts.first { a -> a.orders.any { it.optString("orderId") == orderId } }
        val o = acc.orders.first { it.optString("orderId") == orderId }
        o.put("status", "paid")
        acc.vipExpireAt = maxOf(System.currentTimeMillis(), acc.vipExpireAt) + o.getInt("days") * 86_400_000L
    }

    fun waitUntil(what: String = "condition", ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what (last toast: ${toast()})")
            Thread.sleep(15)
        }
    }

    fun texts(v: View?): List<String> = when (v) {
        null -> emptyList()
        is TextView -> when {
            !v.isShown -> emptyList()
            v.text.isNotEmpty() -> listOf(v.text.toString())
            v.hint != null -> listOf("[${v.hint}]")
            else -> emptyList()
        }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(a: Activity, text: String) = texts(a.window.decorView).any { text in it }

    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun dialogShows(text: String) = dialog()?.let { d -> texts(d.window!!.decorView).any { text in it } } == true

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Answers the system's VPN permission prompt with "allow"; afterwards prepare() needs none, as on a device. */
    fun grantVpn(a: Activity) {
        var req: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitUntil("VPN prompt") { shadowOf(a).peekNextStartedActivityForResult()?.also { req = it } != null }
        shadowOf(a).nextStartedActivityForResult
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(req!!.intent, Activity.RESULT_OK, null)
    }

    fun clickText(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v = find(root) ?: throw AssertionError("no view shows \"$text\" in ${texts(root)}")
        // A list row's text takes the click of the row that holds it.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }
}
