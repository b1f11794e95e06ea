/*
 * Tests the home tab of JisuMainActivity, the line picker and JisuConnectHelper's config building,
 * on the signed-in session that Robo.SignedInTest provides. Connecting runs from the power button,
 * through the VPN prompt that Robo.grantVpn allows, to CoreService running the generated profile.
 * That state is observed through Remote.broadcasts and the power label. Account state is changed
 * on the Backend and then copied into JisuSession by saving a fresh sign-in, because the screens
 * read the cached user. Dialogs, toasts and lists appear asynchronously, so most steps wait
 * through Robo.waitUntil.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.LineCheck
import com.github.kr328.clash.jisu.ui.HomeFragment
import com.github.kr328.clash.jisu.ui.JisuConnectHelper
import com.github.kr328.clash.jisu.ui.JisuMainActivity
import com.github.kr328.clash.jisu.ui.LineSelectActivity
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.CoreService
import com.github.metacubex.clash.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class HomeTest : Robo.SignedInTest() {
    /**
     * Gives the account one hour (3,600,000 ms) of free time on the Backend. It then re-saves the
     * signed-in user so the local session sees that time too.
     */
    private fun freeTime() {
        backend.account(email).freeExpireAt = System.currentTimeMillis() + 3_600_000
        JisuSession(Robo.app).saveUser(backend.signIn(email))
    }

    private fun home(): Pair<JisuMainActivity, android.view.View> {
        val a = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        // home is the tab fragment. setup() has created its view, so requireView succeeds.
        return a to a.home!!.requireView()
    }

    /** Home with its default line, connected by the power button (the VPN prompt answered "allow"). */
    private fun connectedHome(): android.view.View {
        val (a, v) = home()
        // The line list loads asynchronously. The power button is pressed only once the default
        // line's name is shown.
        Robo.waitUntil("default line") { text(v, R.id.line_name) == "香港 01" }
        v.findViewById<android.view.View>(R.id.btn_power).performClick()
        Robo.grantVpn(a)
        // Both conditions must hold: the core reports running and the label reads 已连接 (connected).
        Robo.waitUntil("connected") { Remote.broadcasts.clashRunning && text(v, R.id.power_label) == "已连接" }
        return v
    }

    private fun text(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun powerConnectsWithTheDefaultLineAndDisconnects() {
        freeTime()
        val v = connectedHome()
        val config = CoreService.config(CoreService.active!!.uuid)!!
        // The config is passed as the assertion message, so a failure prints the whole YAML. It
        // must name the hk1 server and rule mode.
        assertTrue(config, "server: \"hk1.line.example\"" in config && "mode: rule" in config)
        Robo.waitUntil("traffic") { v.findViewById<TextView>(R.id.traffic_text).isShown }
        // A fresh connection reports zero bytes forwarded.
        assertEquals("已转发 0 B", text(v, R.id.traffic_text))
        v.findViewById<android.view.View>(R.id.btn_power).performClick()
        Robo.waitUntil("stopped") { text(v, R.id.power_label) == "未连接" }
        assertFalse(Remote.broadcasts.clashRunning)
    }

    @Test
    fun aLineTheServerRefusesShowsItsReasonAndStaysDisconnected() {
        // No free time and no VIP: the server refuses the free line.
        val (a, v) = home()
        Robo.waitUntil("default line") { text(v, R.id.line_name) == "香港 01" }
        v.findViewById<android.view.View>(R.id.btn_power).performClick()
        Robo.grantVpn(a)
        // freeTime is not called here, so the server's refusal reason reaches the user as a toast.
        // The label then returns to 未连接 (not connected).
        Robo.waitUntil("refusal") { Robo.toast() == "免费时长已用完，请邀请好友或开通会员" }
        Robo.waitUntil("idle") { text(v, R.id.power_label) == "未连接" }
        assertFalse(Remote.broadcasts.clashRunning)
    }

    @Test
    fun globalModeIsSavedAndReconnectsARunningConnection() {
        freeTime()
        val v = connectedHome()
        val profile = CoreService.active!!.uuid
        v.findViewById<android.view.View>(R.id.mode_global).performClick()
        // The mode is saved the moment the button is clicked, before any reconnect finishes.
        assertEquals("global", JisuSession(Robo.app).mode)
        // Waits until the active profile's config shows global mode and the core is running again.
        Robo.waitUntil("reconnected in global mode") { "mode: global" in CoreService.config(CoreService.active!!.uuid).orEmpty() && Remote.broadcasts.clashRunning }
        // The reconnect reuses the stored profile instead of creating another one in the core.
        assertEquals(profile, CoreService.active!!.uuid)
        v.findViewById<android.view.View>(R.id.mode_smart).performClick()
        assertEquals("rule", JisuSession(Robo.app).mode)
    }

    @Test
    fun theConfigFollowsTheModeAndNeedsAServer() {
        val check = LineCheck("n1", "东京", "free", true, "", "jp.example", 443, "trojan", "pw", null, false)
        val rule = JisuConnectHelper.buildYaml(check, "smart")
        // "smart" maps to mode rule. With a trojan line and a null cipher, no cipher entry is
        // written.
        assertTrue(rule, "mode: rule" in rule && "type: trojan" in rule && "port: 443" in rule && "cipher" !in rule)
        assertTrue("mode: global" in JisuConnectHelper.buildYaml(check, "global"))
        // A line without a server makes buildYaml throw instead of writing a config.
        val noServer = runCatching { JisuConnectHelper.buildYaml(check.copy(server = null), "global") }
        assertTrue(noServer.isFailure)
    }

    @Test
    fun aProfileWithoutConfigIsNotImported() {
        val failed = runCatching {
            kotlinx.coroutines.runBlocking {
                // A blank config string is refused before anything is imported, with the message
                // 配置内容为空 (config is empty).
                com.github.kr328.clash.jisu.clash.JisuProfileConnect(Robo.app, JisuSession(Robo.app)).applyProfile(" ", "x")
            }
        }
        assertEquals("配置内容为空", failed.exceptionOrNull()?.message)
        val uuid = kotlinx.coroutines.runBlocking { CoreService.create(com.github.kr328.clash.service.model.Profile.Type.File, "empty") }
        kotlinx.coroutines.runBlocking { CoreService.commit(uuid, null) }
        // A profile committed with a null config is not marked imported.
        assertFalse(kotlinx.coroutines.runBlocking { CoreService.queryByUUID(uuid) }!!.imported)
    }

    @Test
    fun bannersFollowTheCachedUser() {
        // Each case saves the user after the quiet refresh has run once, so the cached user stays.
        val (a, v) = home()
        Robo.waitUntil("refresh") { v.findViewById<android.view.View>(R.id.newbie_banner).isShown }
        val home = a.home!!
        // Saves a user built from a token plus the given fields, then refreshes the banners
        // synchronously. It returns the expire banner's text (or null when hidden) and whether the
        // newbie banner is visible.
        fun case(edit: JSONObject.() -> Unit): Pair<String?, Boolean> {
            JisuSession(Robo.app).saveUser(JSONObject().put("token", "t").apply(edit))
            home.refreshBanners()
            val shown = v.findViewById<android.view.View>(R.id.expire_banner).visibility == android.view.View.VISIBLE
            return (if (shown) text(v, R.id.expire_banner_text) else null) to
                (v.findViewById<android.view.View>(R.id.newbie_banner).visibility == android.view.View.VISIBLE)
        }
        // Traced: a valid VIP shows no banners; 30 free minutes shows the remaining-time text; a
        // past vip_expire_at shows the expired text. Only can_claim_newbie shows both the
        // not-yet-VIP text and the newbie banner.
        assertEquals(null to false, case { put("isVipValid", true) })
        assertEquals("免费时长剩余 30 分钟，VIP 线路请开通会员" to false, case { put("freeRemainMinutes", 30) })
        assertEquals("您的会员已到期，请尽快充值" to false, case { put("vip_expire_at", 1000L) })
        assertEquals("您尚未开通会员，开通后可用 VIP 专线" to true, case { put("can_claim_newbie", true) })
    }

    @Test
    fun theNewbieBannerClaimsFreeTime() {
        val (_, v) = home()
        // Closes the first-run prompt if one is showing, so the latest dialog below is the claim
        // dialog.
        Robo.dialog()?.dismiss() // the first-run newbie prompt
        Robo.waitUntil("newbie banner") { v.findViewById<android.view.View>(R.id.btn_newbie_claim).isShown }
        v.findViewById<android.view.View>(R.id.btn_newbie_claim).performClick()
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "立即领取")
        // The claim must be recorded on the Backend and the newbie banner must be hidden.
        Robo.waitUntil("claimed") { backend.account(email).newbieClaimed && !v.findViewById<android.view.View>(R.id.newbie_banner).isShown }
        assertTrue(backend.account(email).freeExpireAt > System.currentTimeMillis())
        // The cached user is refreshed after the claim, so it now reports isFreeValid.
        assertTrue(JisuSession(Robo.app).userJson()!!.getBoolean("isFreeValid"))
    }

    @Test
    fun theNoticeOpensTheTroubleshootReportWhichCopies() {
        // An active notice makes the home tab show a notice banner with this title and message.
        backend.notice = JSONObject().put("active", true).put("title", "线路维护").put("message", "今晚维护")
        val (_, v) = home()
        Robo.dialog()?.dismiss()
        Robo.waitUntil("notice") { v.findViewById<android.view.View>(R.id.notice_banner).isShown }
        assertEquals("线路维护", text(v, R.id.notice_banner_text))
        assertEquals("今晚维护", text(v, R.id.notice_msg))
        v.findViewById<android.view.View>(R.id.notice_banner).performClick()
        assertTrue(Robo.dialogShows("今晚维护"))
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "去排查")
        // The troubleshoot report runs asynchronously; its dialog is ready once it shows the
        // channel grade A.
        Robo.waitUntil("report") { Robo.dialogShows("通道评级: A") }
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "复制诊断信息")
        Robo.waitUntil("copied") { Robo.toast() == "已复制诊断信息" }
        val clip = Robo.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text starts with the 【基础】 section and includes the relay inbound probe on
        // port 8443.
        assertTrue(clip, clip.startsWith("【基础】") && "中继入站8443: OK 38ms" in clip)
    }

    @Test
    fun theServiceDialogCopiesTheContactAndShortcutsOpenTabs() {
        val (a, v) = home()
        Robo.dialog()?.dismiss()
        v.findViewById<android.view.View>(R.id.btn_cs).performClick()
        // Clicking the service dialog's message copies the support contact to the clipboard.
        Robo.dialog()!!.findViewById<TextView>(R.id.dlg_message)!!.performClick()
        assertEquals("@example_support", Robo.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        Robo.dialog()!!.dismiss()
        v.findViewById<android.view.View>(R.id.help_banner).performClick()
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "打开")
        // The help banner's 打开 (open) button starts an ACTION_VIEW intent.
        Robo.waitUntil("help page") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        v.findViewById<android.view.View>(R.id.btn_invite_shortcut).performClick()
        // The invite shortcut switches the current tab to the invite fragment.
        Robo.waitUntil("invite tab") { a.current === a.invite }
    }

    private fun picker(): Activity {
        val a = Robolectric.buildActivity(LineSelectActivity::class.java).setup().get()
        // The SVIP row appears only once the line list has loaded, which makes it a sign the
        // picker is ready.
        Robo.waitUntil("lines") { Robo.shows(a, "新加坡 SVIP") }
        return a
    }

    @Test
    fun thePickerListsFiltersAndProbes() {
        val a = picker()
        // The failure message lists every visible text in the window. The row subtitle combines
        // route, health 3/4, load 12 and rate 50M.
        assertTrue(Robo.texts(a.window.decorView).toString(), Robo.shows(a, "直连 · 健康3/4 · 负荷12人 · 速率50M"))
        a.findViewById<android.view.View>(R.id.filter_vip_wrap).performClick()
        // The VIP filter hides free lines such as 香港 01 while keeping VIP and SVIP rows.
        Robo.waitUntil("vip filter") { !Robo.shows(a, "香港 01") && Robo.shows(a, "美国 VIP") && Robo.shows(a, "SVIP") }
        a.findViewById<android.view.View>(R.id.filter_free).performClick()
        Robo.waitUntil("free filter") { !Robo.shows(a, "美国 VIP") && Robo.shows(a, "香港 01") }
        a.findViewById<android.view.View>(R.id.btn_refresh).performClick()
        // Refresh probes every line, then toasts 测速完成 (speed test done).
        Robo.waitUntil("probe done") { Robo.toast() == "测速完成" }
        assertTrue(Robo.shows(a, "日本 01"))
    }

    @Test
    fun selectionFollowsTheVipAndFreeTimeRules() {
        var a = picker()
        Robo.clickText(a.window.decorView, "美国 VIP")
        // Without VIP, choosing a VIP line prompts instead of selecting it. 去开通 (open membership)
        // queues the VIP tab and closes the picker.
        Robo.waitUntil("vip prompt") { Robo.dialogShows("该线路为会员专属") }
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "去开通")
        assertEquals(R.id.nav_vip, JisuMainActivity.pendingTabId)
        Robo.waitUntil("closed") { a.isFinishing }
        a = picker()
        Robo.clickText(a.window.decorView, "日本 01")
        // A free line with no free time also prompts, offering membership.
        Robo.waitUntil("free time prompt") { Robo.dialogShows("也可开通会员使用全部线路") }
        Robo.clickText(Robo.dialog()!!.window!!.decorView, "去开通会员")
        assertEquals(R.id.nav_vip, JisuMainActivity.pendingTabId)
        freeTime()
        a = picker()
        Robo.clickText(a.window.decorView, "日本 01")
        // With free time, selecting jp1 finishes with RESULT_OK and stores the node id in the
        // session.
        Robo.waitUntil("selected") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("jp1", JisuSession(Robo.app).selectedNodeId)
    }
}
