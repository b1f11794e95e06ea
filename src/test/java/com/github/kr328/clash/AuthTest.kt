/*
 * Drives AuthActivity under Robolectric through login, registration with an emailed code, and
 * password reset. It then checks Updater's account calls, DomainResolver's race over several base
 * URLs, TokenResponseParser and HttpTokenApiService. Each instance starts a Backend and points the
 * app at it. Tests read the Backend's sentCodes and accounts to type verification codes and to
 * confirm stored passwords. Tests that need other endpoints set DomainResolver.BASES_SETTING or
 * start their own HttpServer.
 */
package com.github.kr328.clash

import android.widget.EditText
import com.github.kr328.clash.design.databinding.DesignAuthBinding
import com.github.kr328.clash.token.HttpTokenApiService
import com.github.kr328.clash.token.TokenApiResponse
import com.github.kr328.clash.token.TokenErrorPayload
import com.github.kr328.clash.token.TokenResponseParser
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.meta.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val backend = Backend().start().pointAppHere()

    @After
    fun tearDown() = backend.stop()

    /**
     * Builds and sets up AuthActivity with the open_register extra. It then reads the private
     * binding field by reflection so tests can reach the views directly.
     */
    private fun auth(register: Boolean = false): Pair<AuthActivity, DesignAuthBinding> {
        val a = Robolectric.buildActivity(AuthActivity::class.java,
            android.content.Intent(Robo.app, AuthActivity::class.java).putExtra("open_register", register)).setup().get()
        val f = AuthActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }
        return a to f.get(a) as DesignAuthBinding
    }

    private fun EditText.type(s: String) = setText(s)

    @Test
    fun loginReturnsTheTokenAndWrongCredentialsAreLocalized() {
        backend.createAccount("pass@example.com", "password1")
        val (a, b) = auth()
        b.editLoginEmail.type("pass@example.com")
        b.editLoginPassword.type("nope")
        b.btnLogin.performClick()
        // Robo.waitUntil idles the main looper between checks. This lets the login request finish
        // and the localized refusal toast appear.
        Robo.waitUntil("refused") { Robo.toast() == "邮箱或密码错误" }
        b.editLoginPassword.type("password1")
        b.btnLogin.performClick()
        Robo.waitUntil("result") { a.isFinishing }
        // The token handed back in the result intent carries the "Bearer " prefix.
        assertTrue(shadowOf(a).resultIntent.getStringExtra("token")!!.startsWith("Bearer "))
    }

    @Test
    fun registerAsksForTheCodeOnlyWhenTheConfigSays() {
        backend.emailVerifyRequired = true
        val (a, b) = auth(register = true)
        Robo.waitUntil("config") { b.verifyGroup.visibility == android.view.View.VISIBLE }
        b.editRegEmail.type("reg@example.com")
        b.editRegPassword.type("short")
        b.editRegPasswordConfirm.type("short")
        b.btnRegister.performClick()
        // The form's checks run in order: at least 8 characters, then matching passwords, then a
        // filled code. Each click stops at the first rule that fails and toasts at once, so no
        // wait is needed.
        assertEquals("密码至少 8 位", Robo.toast())
        b.editRegPassword.type("password1")
        b.btnRegister.performClick()
        assertEquals("两次输入的密码不一致", Robo.toast())
        b.editRegPasswordConfirm.type("password1")
        b.btnRegister.performClick()
        assertEquals("请填写验证码", Robo.toast())
        b.btnSendCode.performClick()
        Robo.waitUntil("code") { Robo.toast() == "验证码已发送" }
        // After a code is sent, the send button stays disabled.
        assertFalse(b.btnSendCode.isEnabled)
        // The code is read from what the Backend recorded as sent to this address.
        b.editRegCode.type(backend.sentCodes["reg@example.com"]!!)
        b.btnRegister.performClick()
        Robo.waitUntil("registered") { a.isFinishing }
        assertTrue(shadowOf(a).resultIntent.hasExtra("token"))
        assertEquals("password1", backend.account("reg@example.com").password)
    }

    @Test
    fun forgotThenResetAndAnonymous() {
        backend.createAccount("lost@example.com", "password1")
        val (a, b) = auth()
        b.btnForgotPassword.performClick()
        b.editForgotEmail.type("lost@example.com")
        b.btnForgotSend.performClick()
        // The sent message must mention the address the code went to.
        Robo.waitUntil("sent") { b.tvForgotSentMessage.text.contains("lost@example.com") }
        b.editForgotCode.type(backend.sentCodes["lost@example.com"]!!)
        b.editForgotPassword.type("password2")
        b.editForgotPasswordConfirm.type("password2")
        b.btnForgotReset.performClick()
        Robo.waitUntil("reset") { b.formForgotSuccess.visibility == android.view.View.VISIBLE }
        assertEquals("password2", backend.account("lost@example.com").password)
        b.btnForgotSuccessBack.performClick()
        // The back button hides the success form again.
        assertEquals(android.view.View.GONE, b.formForgotSuccess.visibility)
        b.btnAnonymous.performClick()
        // Continuing anonymously finishes the activity with the anonymous flag set in its result.
        assertTrue(a.isFinishing && shadowOf(a).resultIntent.getBooleanExtra("anonymous", false))
    }

    @Test
    fun updaterCallsAnswerFromTheAccountApi() {
        backend.createAccount("shop@example.com", "password1")
        // Updater's account calls are made without runBlocking, so each one blocks until the
        // Backend answers.
        val auth = Updater.login("shop@example.com", "password1").authData
        val info = Updater.getUserInfo(auth)
        assertEquals("shop@example.com" to null, info.email to info.planId)
        // Creates an order for the plan named 月付 with a total of 3000, returning the order number
        // used below.
        val no = backend.createPassportOrder("shop@example.com", "月付", 3000)
        assertEquals("月付", Updater.fetchOrders(auth).single().planName)
        assertEquals(listOf("支付宝", "微信支付"), Updater.getPaymentMethods(auth).map { it.name })
        assertEquals(3000, Updater.getOrderDetail(auth, no).totalAmount)
        assertEquals(10, Updater.checkCoupon(1, auth, "SAVE10").value)
        val pay = Updater.checkout(1, auth, no)
        assertTrue(pay.url.endsWith("/pay/$no?method=1"))
        Updater.cancelOrder(auth, no)
        // Once cancelled, the order's status is 2. Cancelling it again fails with a
        // V2BoardApi.ApiException of status 422.
        assertEquals(2, Updater.fetchOrders(auth).single().status)
        val e = runCatching { Updater.cancelOrder(auth, no) }.exceptionOrNull() as V2BoardApi.ApiException
        assertEquals(422, e.status)
        // The Backend's emailVerifyRequired is not set in this test, and the check answers false.
        assertFalse(runBlocking { RequiredEmailVerifyCheck()() })
    }

    @Test
    fun checkUpdateComparesWithTheRacedVersionsDocument() {
        // Traced below: 2.9.9-alpha is under the minimum 2.10.0, giving FORCE. 2.10.5 meets the
        // minimum but is under remind 2.11.0, giving REMIND. "2.11" counts as not older than
        // 2.11.0, giving NONE.
        backend.versions = JSONObject().put("latest", "2.11.0").put("minimum", "2.10.0").put("remind", "2.11.0")
        // The first base, port 1, gets no answer. The race must therefore pick the Backend's base,
        // and DomainResolver caches it.
        System.setProperty(DomainResolver.BASES_SETTING, "http://127.0.0.1:1," + backend.base)
        val force = runBlocking { Updater.checkUpdate("2.9.9-alpha") }
        assertEquals(Updater.UpdateType.FORCE, force.type)
        assertEquals(backend.base, DomainResolver.cached!!.base)
        // Only the part before "app-" is compared. The download link must use https with the
        // Backend's host and port, while the file name is left unchecked.
        assertEquals("https://127.0.0.1:${backend.base.substringAfterLast(':')}/download/app-x64.apk".substringBefore("app-"),
            force.info!!.download.substringBefore("app-"))
        // The analytics tracker follows the host that won the race.
        assertEquals("https://${DomainResolver.lastWinnerHost}/matomo.php", Analytics.trackerUrl)
        assertEquals(Updater.UpdateType.REMIND, runBlocking { Updater.checkUpdate("2.10.5") }.type)
        assertEquals(Updater.UpdateType.NONE, runBlocking { Updater.checkUpdate("2.11") }.type)
    }

    @Test
    fun withNoAnsweringBaseTheRaceFailsAndTheFallbackIsTheFirstBase() {
        // Neither port answers, so the race yields null. The fallback base is the first list
        // entry, and the fallback host is that entry without its scheme.
        System.setProperty(DomainResolver.BASES_SETTING, "http://127.0.0.1:1,http://127.0.0.1:2")
        assertNull(runBlocking { DomainResolver.fetchVersionsRace() })
        assertEquals("http://127.0.0.1:1", DomainResolver.getFallbackBase())
        assertEquals("127.0.0.1:1", DomainResolver.getFallbackHost())
        // With no reachable base, checkUpdate reports NONE instead of throwing.
        assertEquals(Updater.UpdateType.NONE, runBlocking { Updater.checkUpdate("1.0") }.type)
    }

    @Test
    fun theTokenParserNeedsEveryFieldAndUnescapes() {
        // The parser accepts an upper-case FALSE and unescapes both \" and \n in the message.
        assertEquals(TokenErrorPayload(false, "used", "Token \"x\"\nused"),
            TokenResponseParser.parseErrorPayload("""{"success":FALSE,"error":"used","message":"Token \"x\"\nused"}"""))
        // A payload missing its message field parses to null, and so does blank input.
        assertNull(TokenResponseParser.parseErrorPayload("""{"success":false,"error":"used"}"""))
        assertNull(TokenResponseParser.parseErrorPayload("   "))
    }

    @Test
    fun theTokenServiceReturnsStatusAndBodyWithoutFollowingRedirects() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/ok") "https://sub.example/123" else """{"success":false}"""
            if (ex.requestURI.path == "/moved") ex.responseHeaders.add("Location", "/ok")
            // /ok answers 200 and /moved answers 302 with Location /ok. Any other path answers 404
            // with the JSON body.
            val status = mapOf("/ok" to 200, "/moved" to 302).getOrDefault(ex.requestURI.path, 404)
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val api = HttpTokenApiService()
            assertEquals(TokenApiResponse.Http(200, "https://sub.example/123"), runBlocking { api.request("$base/ok") })
            // The 302 itself comes back, which shows the service does not follow the Location
            // header.
            assertEquals(302, (runBlocking { api.request("$base/moved") } as TokenApiResponse.Http).statusCode)
            assertEquals(TokenApiResponse.Http(404, """{"success":false}"""), runBlocking { api.request("$base/nope") })
        } finally {
            server.stop(0)
        }
        // After the server has stopped, the same URL yields NetworkFailure instead of an
        // exception.
        assertTrue(runBlocking { api().request("$base/ok") } is TokenApiResponse.NetworkFailure)
    }

    private fun api() = HttpTokenApiService()
}
