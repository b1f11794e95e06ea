/*
 * Covers the app's main flow across JisuMainActivity and LoginActivity: sending users with no
 * token to login, logging in and registering, and switching and restoring tabs. It also checks
 * session expiry, invite links and the update alert, along with the JisuConfig and JisuSession
 * helpers. setUp starts a Backend through Robo.backend and clears JisuMainActivity.pendingTabId.
 * That field is static, so a value left by one test would redirect the next test's tabs.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.github.kr328.clash.jisu.JisuConfig
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.LineCheck
import com.github.kr328.clash.jisu.ui.InviteFragment
import com.github.kr328.clash.jisu.ui.JisuMainActivity
import com.github.kr328.clash.jisu.ui.LoginActivity
import com.github.kr328.clash.jisu.ui.VipFragment
import com.github.metacubex.clash.meta.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Robo.backend()
        JisuMainActivity.pendingTabId = null
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Takes the next started activity off the shadow's queue and returns its class name, or null
     * if nothing was started.
     */
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun noTokenOpensLoginAndLoginOpensTheMainScreenOnHome() {
        backend.createAccount("old@example.com", "secret123")
        val main = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        // With no saved token, the main screen starts LoginActivity and finishes itself.
        assertEquals(LoginActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_account).setText("old@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("wrong")
        login.findViewById<android.view.View>(R.id.btn_login).performClick()
        Robo.waitUntil("refused") { Robo.toast() == "账号或密码错误" }
        login.findViewById<EditText>(R.id.login_password).setText("secret123")
        login.findViewById<android.view.View>(R.id.btn_login).performClick()
        Robo.waitUntil("signed in") { login.isFinishing }
        // A successful login starts the main screen and finishes LoginActivity.
        assertEquals(JisuMainActivity::class.java.name, started(login))
        val again = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        // A signed-in launch opens on the home tab.
        assertTrue(again.current is com.github.kr328.clash.jisu.ui.HomeFragment)
        assertTrue(Robo.shows(again, "首页") && Robo.shows(again, "我的"))
    }

    @Test
    fun registrationNeedsEveryFieldAndSendsThePendingInviteCode() {
        val inviter = backend.createAccount("inviter@example.com", "secret123")
        // A pending invite code stored before registering is later attached to the new account as
        // its inviter.
        JisuSession(Robo.app).prefs.edit().putString("pending_invite_code", inviter.inviteCode).apply()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.btn_switch_mode).performClick()
        login.findViewById<EditText>(R.id.login_account).setText("new@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("secret123")
        login.findViewById<android.view.View>(R.id.btn_login).performClick()
        // Without a code, the register click is refused with a toast before any request is made.
        assertEquals("请填写邮箱、密码和验证码", Robo.toast())
        login.findViewById<android.view.View>(R.id.btn_send_code).performClick()
        Robo.waitUntil("code sent") { backend.sentCodes["new@example.com"] != null }
        login.findViewById<EditText>(R.id.login_code).setText(backend.sentCodes["new@example.com"])
        login.findViewById<android.view.View>(R.id.btn_login).performClick()
        Robo.waitUntil("registered") { login.isFinishing }
        assertTrue(JisuSession(Robo.app).isLoggedIn)
        // The inviter is checked by identity: the new account points at the same Backend account
        // object.
        assertTrue(backend.account("new@example.com").inviter === inviter)
    }

    @Test
    fun tabsSwitchAndSurviveRecreation() {
        Robo.signIn(backend)
        val c = Robolectric.buildActivity(JisuMainActivity::class.java).setup()
        c.get().findViewById<android.view.View>(R.id.tab_vip).performClick()
        assertTrue(c.get().current is VipFragment)
        // Switching tabs shows the VIP fragment and hides home instead of removing it.
        assertTrue(c.get().vip!!.isVisible && c.get().home!!.isHidden)
        Robo.waitUntil("plans") { Robo.shows(c.get(), "季卡") }
        // After recreation, the selected tab is restored.
        c.recreate()
        assertTrue(c.get().current is VipFragment)
        // A tab asked for while the screen was away is opened when it resumes.
        c.pause()
        JisuMainActivity.pendingTabId = R.id.nav_mine
        c.resume()
        Robo.waitUntil("pending tab") { c.get().current === c.get().mine && c.get().mine != null }
    }

    @Test
    fun anExpiredSessionReturnsToLoginKeepingThePendingCodes() {
        Robo.signIn(backend)
        JisuSession(Robo.app).prefs.edit().putString("pending_invite_code", "INV1").apply()
        // Swaps in a token the Backend rejects. Opening the invite tab then sends a request that
        // ends the session.
        JisuSession(Robo.app).prefs.edit().putString("token", "revoked").apply()
        val main = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.tab_invite).performClick()
        Robo.waitUntil("session ended") { main.isFinishing }
        val s = JisuSession(Robo.app)
        // Ending the session clears the token but keeps the pending invite code.
        assertNull(s.token)
        assertEquals("INV1", s.pendingInviteCode)
        // generateSequence drains the started-activity queue until it is empty. The last one
        // started must be LoginActivity.
        assertEquals(LoginActivity::class.java.name, generateSequence { shadowOf(main).nextStartedActivity }.last().component!!.className)
    }

    @Test
    fun anInviteLinkOpensTheInviteTabAndTheBindDialogWithItsCode() {
        Robo.signIn(backend)
        val intent = Intent(Robo.app, JisuMainActivity::class.java).setData(Uri.parse("https://app.example/invite/?code=J777"))
        val main = Robolectric.buildActivity(JisuMainActivity::class.java, intent).setup().get()
        Robo.waitUntil("invite tab") { main.current is InviteFragment }
        Robo.waitUntil("bind dialog") { Robo.dialog()?.findViewById<EditText>(R.id.bind_code_input)?.text?.toString() == "J777" }
        // Once the bind dialog shows the code, the pending bind code is cleared from the session.
        assertNull(JisuSession(Robo.app).pendingBindCode)
    }

    @Test
    fun anUpdateAnswerShowsTheAlertOnStart() {
        Robo.signIn(backend)
        Robolectric.buildActivity(JisuMainActivity::class.java).setup()
        // The condition is true at once, so this only idles the main looper a single time. With
        // the Backend's default version data, no update alert appears.
        Robo.waitUntil("no alert") { true }
        assertTrue(!Robo.dialogShows("发现新版本"))
        // Advertising version code 20030 makes the next launch show the alert with the version
        // name and changelog.
        backend.latestVersionCode = 20030
        backend.latestVersionName = "2.0.30"
        backend.changelog = "修复连接问题"
        val main = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        Robo.waitUntil("update alert") { Robo.dialogShows("发现新版本 2.0.30") && Robo.dialogShows("修复连接问题") }
        // 立即查看 (view now) opens the download URL for the advertised version code.
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "立即查看")
        assertEquals("$backend.base/download/app-20030.apk".replace("$backend.base", backend.base),
            shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun inviteCodesAreReadFromLinks() {
        fun code(s: String) = JisuConfig.inviteCodeFromUri(Uri.parse(s))
        // The invite parameter wins over promo, and promo alone is used when invite is absent.
        assertEquals("A1", code("https://x.example/?invite=A1&promo=B2"))
        assertEquals("B2", code("https://x.example/?promo=B2"))
        assertEquals("C3", code("jisu://invite/C3?code="))
        // Here the empty code parameter leads to null, even though invite=A1 is present. A path
        // segment that is itself "invite" is not taken as a code.
        assertNull(code("https://x.example/?code=&invite=A1"))
        assertNull(code("jisu://invite/invite"))
        assertNull(JisuConfig.inviteCodeFromUri(null))
    }

    @Test
    fun theSessionKeepsTokensAndTheLineCheck() {
        val s = JisuSession(Robo.app)
        s.prefs.edit().putString("token", "  ").apply()
        // A blank stored token reads as null.
        assertNull(s.token)
        s.saveUser(JSONObject().put("token", "t1"))
        s.saveUser(JSONObject().put("userId", "9"))
        // A later saveUser without a token keeps the earlier token while replacing the stored user
        // JSON.
        assertEquals("t1", s.token)
        assertEquals("9", s.userJson()!!.getString("userId"))
        val check = LineCheck("n", "线路", "vip", false, "原因", null, null, "ss", null, "aes-128-gcm", false)
        s.saveCachedLineCheck(check)
        // The cached line check round-trips through the session and compares equal, reason
        // included.
        assertEquals(check.copy(reason = "原因"), s.loadCachedLineCheck())
    }
}
