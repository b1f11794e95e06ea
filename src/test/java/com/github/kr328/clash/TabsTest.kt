package com.github.kr328.clash

import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.ui.AgentActivity
import com.github.kr328.clash.jisu.ui.JisuDialogs
import com.github.kr328.clash.jisu.ui.JisuMainActivity
import com.github.kr328.clash.jisu.ui.JisuPress
import com.github.kr328.clash.jisu.ui.LoginActivity
import com.github.kr328.clash.remote.Remote
import com.github.metacubex.clash.meta.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest : Robo.SignedInTest() {
    /**
     * Builds a fresh main activity through its whole lifecycle and clears whatever dialog setup
     * left open. It then clicks the tab button with the given id and returns the activity so the
     * test can read its views.
     */
    private fun tab(id: Int): JisuMainActivity {
        val a = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        Robo.dialog()?.dismiss() // the first-run newbie prompt
        a.findViewById<android.view.View>(id).performClick()
        return a
    }

    private fun dialogView() = Robo.dialog()!!.window!!.decorView
    /**
     * Reads the first item of the primary clip; the !! fails the test at once when nothing was
     * copied.
     */
    private fun clip() = Robo.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun pressDialogsWireTheirButtons() {
        // The dialogs only need an activity to attach to; a LoginActivity is built here for that.
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val calls = mutableListOf<String>()
        JisuPress.confirm(a, "t", "m", "左", "右", secondary = "提示", onLeft = { calls += "left" }, onRight = { calls += "right" },
            onConfirm = { calls += "confirm $it" })
        assertTrue(Robo.dialogShows("提示"))
        Robo.clickText(dialogView(), "左")
        assertFalse(Robo.dialog()?.isShowing == true)
        JisuPress.confirm(a, "t", "m", "左", "右", onRight = { calls += "right" })
        Robo.clickText(dialogView(), "右")
        // The left click on the first dialog fired onLeft and then onConfirm(true). The second
        // dialog was given only onRight, so it adds just "right".
        assertEquals(listOf("left", "confirm true", "right"), calls)
        JisuPress.alert(a, "t", "m", cancelText = null)
        assertEquals(android.view.View.GONE, Robo.dialog()!!.findViewById<TextView>(R.id.dlg_cancel)!!.visibility)
        var submitted = 0
        JisuPress.form(a, "f", "d", "提交", "h1", null, "h2") { submitted++ }
        Robo.clickText(dialogView(), "提交")
        // Submitting runs the callback once but leaves the form open, so closing it is left to the
        // caller.
        assertTrue(submitted == 1 && Robo.dialog()!!.isShowing)
        val list = JisuPress.list(a, "l", listOf(JisuDialogs.ListItem("行", "", "领取") { calls += "row" }), null, "做", R.drawable.jisu_ic_gift) { calls += "action" }
        Robo.clickText(list.window!!.decorView, "行")
        Robo.clickText(list.window!!.decorView, "做")
        // takeLast(2) skips the three entries already recorded by the confirm dialogs.
        assertEquals(listOf("row", "action"), calls.takeLast(2))
        JisuPress.list(a, "l", emptyList(), iconRes = R.drawable.jisu_ic_gift)
        // An empty list shows a placeholder, and with no action text given there is no action
        // button.
        assertTrue(Robo.dialogShows("暂无内容") && !Robo.dialogShows("做"))
    }

    @Test
    fun inviteTabShowsCopiesSharesBindsAndClaims() {
        val friend = backend.createAccount("friend@example.com", "secret123")
        val a = tab(R.id.tab_invite)
        val code = backend.account(email).inviteCode
        Robo.waitUntil("info") { Robo.shows(a, "邀请码 $code") }
        assertTrue(Robo.shows(a, "已邀请 0 / 18 人，再邀 18 人可成为长期会员") && Robo.shows(a, "1. 绑定成功双方各得 60 分钟免费时长"))
        a.findViewById<android.view.View>(R.id.btn_copy_code).performClick()
        assertEquals(code, clip())
        a.findViewById<android.view.View>(R.id.btn_copy_share).performClick()
        assertEquals("https://app.example/invite/?code=$code", clip())
        a.findViewById<android.view.View>(R.id.btn_system_share).performClick()
        // System sharing goes through a chooser intent rather than a direct share target.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        a.findViewById<android.view.View>(R.id.btn_bind).performClick()
        Robo.clickText(dialogView(), "绑定")
        // With the code field empty, the app rejects the bind with a toast before sending
        // anything.
        assertEquals("请输入好友绑定码", Robo.toast())
        Robo.dialog()!!.findViewById<EditText>(R.id.bind_code_input)!!.setText(friend.inviteCode)
        Robo.clickText(dialogView(), "绑定")
        Robo.waitUntil("bound") { Robo.toast() == "绑定成功，双方已获得免费时长奖励" }
        assertTrue(backend.account(email).inviter === friend && friend.invited == 1)
        // The app is expected to refresh its stored user after binding; isFreeValid is now true
        // because freeExpireAt lies 60 minutes ahead.
        assertTrue(JisuSession(Robo.app).userJson()!!.getBoolean("isFreeValid"))
        a.findViewById<android.view.View>(R.id.btn_claim).performClick()
        // Only the friend's invited count rose, while this account still has 0, so claim answers
        // success false.
        Robo.waitUntil("claim") { Robo.toast() == "暂无可领奖励" }
        // Setting the count to 18 meets the claim's threshold, and the claim then pushes
        // vipExpireAt about 36500 days ahead.
        backend.account(email).invited = 18
        a.findViewById<android.view.View>(R.id.btn_claim).performClick()
        Robo.waitUntil("lifetime") { Robo.toast() == "已成为长期会员" }
    }

    @Test
    fun vipTabSelectsChecksOutAndPollsTheUnpaidOrder() {
        val a = tab(R.id.tab_vip)
        Robo.waitUntil("plans") { Robo.shows(a, "季卡") && Robo.shows(a, "微信支付") }
        // Quarter is the plan marked recommend 1 at price 78, so it is expected to be preselected.
        assertTrue(Robo.shows(a, "暂未开通会员") && Robo.shows(a, "VIP 季卡") && Robo.shows(a, "¥ 78"))
        Robo.clickText(a.window.decorView, "年卡")
        // The year plan alone carries a dailyTip, which shows once that plan is selected.
        assertTrue(Robo.shows(a, "VIP 年卡") && Robo.shows(a, "每天不到 0.8 元"))
        Robo.clickText(a.window.decorView, "立即开通")
        Robo.waitUntil("pay page") { Robo.dialogShows("请完成支付") }
        val order = backend.account(email).orders.single()
        // Alipay is first in the channel list and is expected as the default channel.
        assertEquals("year" to "alipay", order.getString("planId") to order.getString("payChannel"))
        // The payUrl from order_create is opened as the data of a started intent.
        assertEquals("${backend.base}/pay/${order.getString("orderId")}", shadowOf(a).nextStartedActivity.dataString)
        // The order id is kept in prefs so the app can poll that order again later.
        assertEquals(order.getString("orderId"), JisuSession(Robo.app).prefs.getString("pending_order_id", null))
        Robo.clickText(dialogView(), "已支付")
        // Eight rounds 2.5 s apart: the stand-in never pays by itself.
        Robo.waitUntil("not confirmed", 15000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            Robo.toast() == "尚未确认到账，请稍后再试或联系客服"
        }
        assertEquals("pending", order.getString("status"))
        // A test pays it; the pending order is polled again on resume.
        Robo.markPaid(backend, order.getString("orderId"))
        // A pause followed by a resume makes the tab check the stored pending order again.
        a.vip!!.onPause()
        a.vip!!.onResume()
        Robo.waitUntil("paid") { Robo.toast() == "支付成功，会员已开通" }
        // A confirmed payment clears the stored order id so it is not polled again.
        assertNull(JisuSession(Robo.app).prefs.getString("pending_order_id", null))
        Robo.waitUntil("header") { Robo.shows(a, "立即续费") && Robo.shows(a, "会员有效期内") }
    }

    @Test
    fun mineTabHeaderEmailPasswordRecordsAndPages() {
        val a = tab(R.id.tab_mine)
        val id = backend.account(email).id
        // Ids are counted up from 10001 and have five digits, so takeLast(6) keeps the whole id,
        // e.g. "用户10005 (ID: 10005)".
        Robo.waitUntil("header") { Robo.shows(a, "用户${id.takeLast(6)} (ID: $id)") }
        // isAgent is false on a new account, so the agent entry stays hidden.
        assertTrue(Robo.shows(a, "暂未开通会员") && !Robo.shows(a, "代理管理"))
        Robo.clickText(a.window.decorView, "绑定邮箱")
        Robo.clickText(dialogView(), "发送验证码")
        assertEquals("请填写邮箱", Robo.toast())
        Robo.dialog()!!.findViewById<EditText>(R.id.form_field1)!!.setText("bound@example.com")
        Robo.clickText(dialogView(), "发送验证码")
        Robo.waitUntil("code") { backend.sentCodes["bound@example.com"] != null }
        Robo.dialog()!!.findViewById<EditText>(R.id.form_field2)!!.setText(backend.sentCodes["bound@example.com"])
        Robo.clickText(dialogView(), "确认绑定")
        Robo.waitUntil("bound") { Robo.toast() == "绑定成功" && Robo.shows(a, "bound@example.com") }
        Robo.clickText(a.window.decorView, "修改密码")
        Robo.dialog()!!.findViewById<EditText>(R.id.form_field1)!!.setText("secret123")
        Robo.dialog()!!.findViewById<EditText>(R.id.form_field2)!!.setText("newpass1")
        Robo.clickText(dialogView(), "确认修改")
        Robo.waitUntil("changed") { Robo.toast() == "密码已修改" }
        assertEquals("newpass1", backend.account("bound@example.com").password)
        Robo.clickText(a.window.decorView, "支付记录")
        Robo.waitUntil("no orders") { Robo.dialogShows("暂无订单") }
        Robo.dialog()!!.dismiss()
        // A paid order is injected straight into the account; amount 30 is expected to show as
        // "¥30.00".
        backend.account("bound@example.com").orders.add(org.json.JSONObject().put("orderId", "O1").put("planId", "month")
            .put("status", "paid").put("amount", 30))
        Robo.clickText(a.window.decorView, "支付记录")
        Robo.waitUntil("orders") { Robo.dialogShows("month · ¥30.00") && Robo.dialogShows("paid · O1") }
        Robo.dialog()!!.dismiss()
        Robo.clickText(a.window.decorView, "隐私政策")
        Robo.waitUntil("page") { Robo.dialogShows("我们只保存账号、订单与必要的连接记录。") }
        Robo.dialog()!!.dismiss()
        Robo.clickText(a.window.decorView, "邀请与绑定")
        // This link switches the main activity to its invite tab instead of opening a dialog.
        Robo.waitUntil("invite tab") { a.current === a.invite }
    }

    @Test
    fun mineTabRewardsBackupUpdateAgentAndLogout() {
        backend.account(email).apply { isAgent = true; emailBound = true }
        // A fresh signIn finds the existing account and returns a user object with isAgent and a
        // new token. Saving it makes the app see the edited flags.
        JisuSession(Robo.app).saveUser(backend.signIn(email))
        val a = tab(R.id.tab_mine)
        Robo.clickText(a.window.decorView, "我的奖励")
        Robo.waitUntil("no rewards") { Robo.dialogShows("暂无奖励") }
        Robo.clickText(dialogView(), "领取新人礼")
        Robo.waitUntil("newbie") { backend.account(email).newbieClaimed }
        Robo.clickText(a.window.decorView, "软件防丢失")
        Robo.waitUntil("backup") { Robo.dialogShows("可获 30 分钟时长奖励") }
        Robo.clickText(dialogView(), "立即开启")
        // Turning on backup needs emailBound, set above; it adds a 30-minute reward with status
        // available.
        Robo.waitUntil("on") { Robo.toast() == "已开启防丢失" }
        Robo.clickText(a.window.decorView, "我的奖励")
        Robo.waitUntil("rewards") { Robo.dialogShows("软件防丢失奖励") && Robo.dialogShows("30 分钟 · available") }
        Robo.clickText(dialogView(), "软件防丢失奖励")
        // Claiming marks the reward claimed and adds its 30 minutes to the free time.
        Robo.waitUntil("claimed") { Robo.toast() == "已领取 30 分钟" }
        Robo.clickText(a.window.decorView, "检查更新")
        Robo.waitUntil("latest") { Robo.toast() == "已是最新业务版本 2.0.20" }
        Robo.clickText(a.window.decorView, "代理管理")
        assertEquals(AgentActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A pending bind code is stored before logout to check that logout leaves it in place.
        JisuSession(Robo.app).prefs.edit().putString("pending_bind_code", "B1").apply()
        a.findViewById<android.view.View>(R.id.btn_logout).performClick()
        // peek leaves the intent in the queue, so waitUntil can check it repeatedly without using
        // it up.
        Robo.waitUntil("login") { shadowOf(a).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(JisuSession(Robo.app).token)
        assertEquals("B1", JisuSession(Robo.app).pendingBindCode)
        assertFalse(Remote.broadcasts.clashRunning)
    }
}
