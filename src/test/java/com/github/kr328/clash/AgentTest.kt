/*
 * Runs the agent screens under Robolectric against a backend created fresh for each test and
 * stopped afterwards. Most tests sign in the agent account through agent(), open the screen and
 * poll until its data has loaded, then drive clicks and dialogs. They compare the visible text,
 * clipboard, toasts and the backend's stored account, so the expected strings fix the formatting
 * of points, rates, team counts and money.
 */
package com.github.kr328.clash

import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.ui.AgentActivity
import com.github.kr328.clash.jisu.ui.AgentTeamActivity
import com.github.kr328.clash.jisu.ui.AgentUserDetailActivity
import com.github.kr328.clash.jisu.ui.AgentWebActivity
import com.github.metacubex.clash.meta.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Robo.backend()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Saves the signed-in user before building the activity, so it starts with a session; it
     * returns only once the agent-enabled status is shown.
     */
    private fun agent(): AgentActivity {
        JisuSession(Robo.app).saveUser(backend.signIn("agent@example.com", "agent123"))
        val a = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        Robo.waitUntil("info") { Robo.shows(a, "代理已开通") }
        return a
    }

    @Test
    fun aNonAgentSeesThePromoCodeOnly() {
        Robo.signIn(backend, "plain@example.com")
        val a = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        Robo.waitUntil("status") { Robo.shows(a, "尚未开通代理") }
        val code = backend.account("plain@example.com").inviteCode
        assertEquals(code, a.findViewById<TextView>(R.id.promo_code).text.toString())
        // Neither the withdraw button nor the team button may be visible for an account without
        // agent status.
        assertTrue(!a.findViewById<android.view.View>(R.id.btn_withdraw).isShown && !a.findViewById<android.view.View>(R.id.btn_team).isShown)
        a.findViewById<android.view.View>(R.id.btn_copy_promo).performClick()
        assertEquals(code, Robo.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun anAgentSeesPointsRatesAndTeamFigures() {
        val a = agent()
        assertTrue(Robo.texts(a.window.decorView).toString(), Robo.shows(a, "可提现积分：500.00") &&
            Robo.shows(a, "一级返利：20.0% · 二级：5.0%") && Robo.shows(a, "团队：3 人（L1 2 / L2 1）") && Robo.shows(a, "团队成交：2 单 / ¥298.00"))
    }

    @Test
    fun withdrawPreviewsTheFeeChecksAndSubmits() {
        val a = agent()
        a.findViewById<android.view.View>(R.id.btn_withdraw).performClick()
        val d = Robo.dialog()!!
        val points = d.findViewById<EditText>(R.id.wd_points)!!
        points.setText("123.45")
        // 123.45 points pairs with a fee of 1.23 and 122.22 net, and fee plus net adds back to the
        // entered points.
        assertEquals("手续费约 1.23 · 预计到账 122.22", d.findViewById<TextView>(R.id.wd_preview)!!.text.toString())
        // Zero hides the preview instead of showing a zero fee.
        points.setText("0")
        assertTrue(!d.findViewById<TextView>(R.id.wd_preview)!!.isShown)
        points.setText("50")
        // The checks run in order: 50 fails the 100-point minimum before the address is looked at,
        // and then a padded two-letter address is rejected.
        Robo.clickText(d.window!!.decorView, "提交")
        assertEquals("最低提现 100 积分", Robo.toast())
        points.setText("200")
        d.findViewById<EditText>(R.id.wd_address)!!.setText(" ab ")
        Robo.clickText(d.window!!.decorView, "提交")
        assertEquals("请填写完整收款地址", Robo.toast())
        d.findViewById<EditText>(R.id.wd_address)!!.setText("TRX-addr-1")
        Robo.clickText(d.window!!.decorView, "提交")
        Robo.waitUntil("submitted") { Robo.toast() == "已提交：扣手续费 2.00，预计到账 198.00" }
        // The balance drops by the full 200 entered, not by the 198 paid out: 500 minus 200 leaves
        // 300.
        Robo.waitUntil("reloaded") { Robo.shows(a, "可提现积分：300.00") }
        assertEquals(300.0, backend.account("agent@example.com").points, 0.0)
    }

    @Test
    fun theTeamListOpensAMembersDetail() {
        agent()
        val team = Robolectric.buildActivity(AgentTeamActivity::class.java).setup().get()
        Robo.waitUntil("team") { Robo.shows(team, "team3@example.com") }
        assertTrue(Robo.shows(team, "一级用户") && Robo.shows(team, "二级用户") && Robo.shows(team, "一级 2 人 · 二级 1 人"))
        Robo.clickText(team.window.decorView, "team2@example.com")
        // The row click must start the detail screen with the member's backend id as the user_id
        // extra, and the test then builds that screen from the same intent.
        val open = shadowOf(team).nextStartedActivity
        assertEquals(backend.account("team2@example.com").id, open.getStringExtra("user_id"))
        val detail = Robolectric.buildActivity(AgentUserDetailActivity::class.java, open).setup().get()
        Robo.waitUntil("detail") { Robo.shows(detail, "team2@example.com · 一级") }
        // The +53.60 reward is 20.0% of the ¥268.00 order.
        assertTrue(Robo.shows(detail, "year") && Robo.shows(detail, "¥268.00") && Robo.shows(detail, "+53.60") && Robo.shows(detail, "比例 20.0%"))
    }

    @Test
    fun theWebPageShowsItsTitleAndBackCloses() {
        val a = agent()
        // The test checks that this click puts the portal address on the clipboard, then builds
        // the web screen itself from title and url extras.
        Robo.clickText(a.window.decorView, "打开网页后台")
        assertEquals("https://portal.example/agent/",
            Robo.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val web = Robolectric.buildActivity(AgentWebActivity::class.java,
            Intent(Robo.app, AgentWebActivity::class.java).putExtra("title", "代理后台").putExtra("url", "https://portal.example/agent/")).setup().get()
        assertEquals("代理后台", web.findViewById<TextView>(R.id.web_title).text.toString())
        assertEquals("https://portal.example/agent/", shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        web.findViewById<android.view.View>(R.id.btn_back).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun anExpiredLoginClosesTheScreens() {
        // The saved user keeps its account but carries the token revoked; each screen opened with
        // it must finish, the first one also showing the expiry toast.
        JisuSession(Robo.app).saveUser(backend.signIn("agent@example.com", "agent123").put("token", "revoked"))
        val a = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        Robo.waitUntil("closed") { a.isFinishing && Robo.toast() == "登录已过期" }
        val team = Robolectric.buildActivity(AgentTeamActivity::class.java).setup().get()
        Robo.waitUntil("team closed") { team.isFinishing }
    }
}
