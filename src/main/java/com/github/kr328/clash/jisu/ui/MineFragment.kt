/*
 * Shows the signed-in user's account page: a profile and VIP card filled from user JSON, with a
 * menu of account actions built under it. refreshUser shows the cached JSON at once and fetches
 * fresh data only when forced or when nothing is cached. The fresh data is saved and passed back
 * through bindUser, which rebuilds the menu on every call. Each action runs in the view lifecycle
 * scope, calls the Jisu API and reports through toasts or JisuPress dialogs. Email binding and
 * backup write the returned user JSON and token straight into the "jisu_session" preferences, and
 * logout clears those preferences.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.jisu.Jisu
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import com.github.kr328.clash.jisu.api.RewardItem
import com.github.kr328.clash.util.stopClashService
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_jisu_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A tap forces a network fetch and shows a toast if it fails; automatic refreshes do not.
        view.findViewById<View>(R.id.btn_refresh_user).setOnClickListener { refreshUser(true) }
        view.findViewById<View>(R.id.btn_vip_action).setOnClickListener {
            (activity as? JisuMainActivity)?.switchTab(R.id.nav_vip)
        }
        view.findViewById<View>(R.id.btn_logout).setOnClickListener {
            // The logout request is wrapped in runCatching, so a network or server failure never
            // stops the local logout that follows.
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching { Jisu.api(requireContext()).post("/auth/logout.php", JSONObject(), auth = true) }
                Jisu.connect(requireContext()).context.stopClashService()
                val s = Jisu.session(requireContext())
                // The pending codes are read before the clear below, because clear() also wipes
                // them.
                val pendingInvite = s.pendingInviteCode
                val pendingBind = s.pendingBindCode
                val prefs = s.prefs
                // Clear the session but keep pending invite/bind codes
                prefs.edit().clear().apply()
                prefs.edit().putString("pending_invite_code", pendingInvite).apply()
                prefs.edit().putString("pending_bind_code", pendingBind).apply()
                // NEW_TASK together with CLEAR_TASK drops the current task, so Back cannot return
                // to this screen after logout.
                startActivity(Intent(requireContext(), LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
        JisuPress.bind(view.findViewById(R.id.btn_vip_action), 2)
        JisuPress.bind(view.findViewById(R.id.btn_logout), 2)
        JisuPress.bind(view.findViewById(R.id.btn_refresh_user), 1)
        // This version text, the code 20020 sent in checkUpdate and the up-to-date toast there all
        // hard-code the same release and must change together.
        view.findViewById<TextView>(R.id.version_info).text = "版本信息: 2.0.20 (20020)"
        // On first display onResume also calls refreshUser(false), so the cached JSON is bound
        // twice; neither call fetches when a cache exists.
        refreshUser(false)
    }

    override fun onResume() {
        super.onResume()
        refreshUser(false)
    }

    /**
     * Binds the cached JSON first so the page fills at once (a null cache shows placeholder
     * texts). It then returns unless force is true or no user is cached. Otherwise it fetches
     * userInfo, saves it and rebinds. A failed fetch is silent unless forced.
     */
    fun refreshUser(force: Boolean) {
        val session = JisuSession(requireContext().applicationContext)
        bindUser(session.userJson())
        if (!force && session.userJson() != null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val u = Jisu.api(requireContext()).userInfo()
                session.saveUser(u)
                bindUser(u)
            } catch (e: Exception) {
                if (force) Toast.makeText(requireContext(), e.message ?: "刷新失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun bindUser(json: JSONObject?) {
        val root = view ?: return
        // optString gives "" for a missing key, so a blank userId falls back to "id". For example,
        // {"id":"1234567"} yields "1234567", and a null json yields "".
        val id = json?.optString("userId")?.ifBlank { json?.optString("id") } ?: ""
        val email = json?.optString("email").orEmpty()
        // A blank nickname is replaced with a label built from the last six characters of the id;
        // id "1234567" gives the suffix "234567", and an empty id gives an empty suffix.
        val nick = json?.optString("nickname").let { if (it.isNullOrBlank()) "用户${id.takeLast(6)}" else it }
        root.findViewById<TextView>(R.id.user_title).text = "$nick (ID: $id)"
        root.findViewById<TextView>(R.id.user_sub).text = if (email.isBlank()) "未绑定邮箱" else email

        val isVip = json?.optBoolean("isVipValid") == true
        // The camelCase key wins and the snake_case key is the fallback; optLong returns 0 for a
        // missing key, so takeIf(> 0) moves on to the next source. The value is passed to Date in
        // fmt, so it is read as epoch milliseconds.
        val expire = json?.optLong("vipExpireAt")?.takeIf { it > 0 }
            ?: json?.optLong("vip_expire_at")?.takeIf { it > 0 }
            ?: 0L
        root.findViewById<TextView>(R.id.vip_title).text = "VIP 会员"
        // The status is chosen from two inputs. VIP with an expiry shows the end date. VIP without
        // one shows the plain open text. Non-VIP with an expiry (say 1700000000000) shows it as
        // already expired. Non-VIP with no expiry shows not opened. This view is looked up with ?.
        // so a layout without it is skipped.
        root.findViewById<TextView>(R.id.vip_status)?.text = when {
            isVip && expire > 0 -> "有效期至 ${fmt(expire)}"
            isVip -> "会员已开通"
            expire > 0 -> "已于 ${fmt(expire)} 到期"
            else -> "暂未开通会员"
        }
        root.findViewById<TextView>(R.id.vip_desc).text = if (isVip) {
            "续费将在到期时间上累计叠加天数"
        } else {
            "开通后享高速专线与全部会员权益"
        }
        root.findViewById<TextView>(R.id.btn_vip_action).text = if (isVip) "续费" else "去开通"

        // The menu is rebuilt on every bind so the agent row follows the latest user JSON.
        buildMenu(root.findViewById(R.id.menu_container), json)
    }

    private fun buildMenu(container: LinearLayout, json: JSONObject?) {
        data class Row(val title: String, val icon: Int, val action: () -> Unit)

        // Old rows are removed first; without this, each refresh would append a second copy of the
        // menu.
        container.removeAllViews()
        // Three shapes count as agent: a true isAgent, a true is_agent, or isAgent given as the
        // string "1". optBoolean also accepts the string "true".
        val isAgent = json?.optBoolean("isAgent") == true || 
                      json?.optBoolean("is_agent") == true || 
                      json?.optString("isAgent") == "1"
        
        val rows = mutableListOf(
            Row("绑定邮箱", R.drawable.jisu_ic_invite) { bindEmail() },
            Row("修改密码", R.drawable.jisu_ic_lock) { changePassword() },
            Row("支付记录", R.drawable.jisu_ic_vip) { payRecords() },
            Row("我的奖励", R.drawable.jisu_ic_gift) { myReward() },
            Row("联系客服", R.drawable.jisu_ic_headset) { openContent("cs") },
            Row("邀请与绑定", R.drawable.jisu_ic_invite) { (activity as? JisuMainActivity)?.switchTab(R.id.nav_invite) },
            Row("软件防丢失", R.drawable.jisu_ic_rocket) { softwareBackup() }
        )

        // The agent row goes after the seven fixed rows and before the four trailing ones, so
        // non-agents see 11 rows and agents 12.
        if (isAgent) {
            rows.add(Row("代理管理", R.drawable.jisu_ic_vip) {
                startActivity(Intent(requireContext(), AgentActivity::class.java))
            })
        }

        rows.addAll(listOf(
            Row("服务协议", R.drawable.jisu_ic_robot) { openContent("tos") },
            Row("隐私政策", R.drawable.jisu_ic_lock) { openContent("privacy") },
            Row("关于我们", R.drawable.jisu_ic_mine) { openContent("about") },
            Row("检查更新", R.drawable.jisu_ic_rocket) { checkUpdate() }
        ))

        val inflater = LayoutInflater.from(requireContext())
        // A divider goes after every row but the last, so 11 rows get 10 dividers.
        rows.forEachIndexed { index, row ->
            val item = inflater.inflate(R.layout.item_jisu_menu, container, false)
            item.findViewById<ImageView>(R.id.menu_icon).setImageResource(row.icon)
            item.findViewById<TextView>(R.id.menu_title).text = row.title
            item.setOnClickListener { row.action() }
            JisuPress.bind(item, 1)
            container.addView(item)
            
            if (index < rows.lastIndex) {
                val divider = View(requireContext()).apply {
                    // The divider height and the margins are raw pixels, not dp, so they do not
                    // scale with screen density.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1
                    ).apply {
                        setMargins(48, 0, 16, 0)
                    }
                    setBackgroundColor(-1250061)
                }
                container.addView(divider)
            }
        }
    }

    private fun checkUpdate() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // 20020 is this build's version code; the server compares it to decide hasUpdate
                // and forceUpdate.
                val u = Jisu.api(requireContext()).appVersion(20020)
                val latestCode = u.optInt("latestVersionCode")
                val latestName = u.optString("latestVersionName")
                val hasUpdate = u.optBoolean("hasUpdate")
                val forceUpdate = u.optBoolean("forceUpdate")
                // A blank apkUrl falls back to downloadPage; if both are blank, openUrl shows a
                // toast instead of opening anything.
                val apkUrl = u.optString("apkUrl").ifBlank { u.optString("downloadPage") }
                if (!hasUpdate) {
                    Toast.makeText(requireContext(), "已是最新业务版本 2.0.20", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // When forceUpdate is true, the second button label becomes null and the boolean
                // argument becomes false; otherwise a later button is offered.
                JisuPress.alert(
                    requireContext(),
                    "发现新版本 $latestName",
                    u.optString("changelog").ifBlank { "建议更新到最新版本，体验更稳定。" },
                    "立即下载", if (forceUpdate) null else "稍后",
                    "版本号 $latestCode", R.drawable.jisu_ic_rocket, !forceUpdate,
                    { openUrl(apkUrl) }
                )
            } catch (e: Exception) {
                // A 401 also tells the host activity that the session expired, and the error toast
                // is still shown.
                if (e is JisuApiException && e.code == 401) {
                    (activity as? JisuMainActivity)?.onSessionExpired()
                }
                Toast.makeText(requireContext(), e.message ?: "检查失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openUrl(url: String?) {
        if (url.isNullOrBlank()) {
            Toast.makeText(requireContext(), "暂无下载地址", Toast.LENGTH_SHORT).show()
            return
        }
        // An ACTION_VIEW intent hands the URL to whatever app handles it, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Fetches a content page by code and shows it in an alert; a blank title falls back to the
     * code itself, for example "tos". If the fetch fails, code "cs" opens a support web page
     * instead of showing an error toast.
     */
    fun openContent(code: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val p = Jisu.api(requireContext()).contentPage(code)
                JisuPress.alert(
                    requireContext(),
                    p.title.ifBlank { code },
                    p.content.ifBlank { "暂无内容" },
                    "关闭",
                    iconRes = if (code == "cs") R.drawable.jisu_ic_headset else R.drawable.jisu_ic_rocket
                )
            } catch (e: Exception) {
                if (code == "cs") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/")))
                } else {
                    Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Opens a two-field form: the send button requests a "bind" code for the trimmed email, and
     * the confirm button posts the email and code. The dialog closes only when the bind succeeds.
     */
    private fun bindEmail() {
        JisuPress.form(
            requireContext(),
            "绑定邮箱",
            "仅支持邮箱验证码，不再使用手机号",
            "确认绑定",
            "name@example.com",
            null,
            "邮箱验证码 / 8888",
            onSend = {
                val email = it.field1.text.toString().trim()
                if (email.isEmpty()) {
                    Toast.makeText(requireContext(), "请填写邮箱", Toast.LENGTH_SHORT).show()
                    // return@form leaves only this onSend lambda; the form stays open so the email
                    // can be filled in.
                    return@form
                }
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        Jisu.api(requireContext()).sendCode(email, "bind")
                        Toast.makeText(requireContext(), "验证码已发送", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        ) {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val api = Jisu.api(requireContext())
                    val email = it.field1.text.toString().trim()
                    val code = it.field2.text.toString().trim()
                    val u = api.post(
                        "/user/bind.php",
                        JSONObject()
                            .put("email", email)
                            .put("code", code),
                        auth = true
                    )
                    // The bind response is treated as the full user object: it replaces the stored
                    // user_json, and the page is rebound from it.
                    val prefs = requireContext().applicationContext
                        .getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
                    val editor = prefs.edit().putString("user_json", u.toString())
                    // Keep the stored token when the response carries none
                    val token = u.optString("token").ifBlank { null }
                        ?: prefs.getString("token", null)?.takeIf { t -> t.isNotBlank() }
                    editor.putString("token", token).apply()
                    bindUser(u)
                    // The dialog is dismissed only after success, so on failure the entered values
                    // stay for another try.
                    it.dialog.dismiss()
                    Toast.makeText(requireContext(), "绑定成功", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message ?: "绑定失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * field1 is the old password and field2 the new one; both are sent exactly as typed, without
     * trimming, unlike the email in bindEmail.
     */
    private fun changePassword() {
        JisuPress.form(
            requireContext(),
            "修改密码",
            "修改后请使用新密码登录",
            "确认修改",
            "原密码",
            "原密码",
            "新密码（至少 6 位）",
            null
        ) {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    Jisu.api(requireContext()).post(
                        "/auth/change_password.php",
                        JSONObject()
                            .put("oldPassword", it.field1.text.toString())
                            .put("newPassword", it.field2.text.toString()),
                        auth = true
                    )
                    it.dialog.dismiss()
                    Toast.makeText(requireContext(), "密码已修改", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message ?: "修改失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Loads the user's orders. An empty list shows a plain alert; otherwise each order becomes a
     * row such as "plan · ¥9.90" from an amount of 9.9, with status and order id below.
     */
    private fun payRecords() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val list = Jisu.api(requireContext()).userOrders()
                if (list.isEmpty()) {
                    JisuPress.alert(
                        requireContext(),
                        "支付记录",
                        "暂无订单",
                        iconRes = R.drawable.jisu_ic_vip
                    )
                    return@launch
                }
                JisuPress.list(requireContext(), "支付记录", list.map {
                    JisuDialogs.ListItem(
                        title = "${it.planName} · ¥${"%.2f".format(it.amount)}",
                        subtitle = "${it.status} · ${it.orderId}"
                    )
                }, iconRes = R.drawable.jisu_ic_vip)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * rewardList gives the reward items and a free-time timestamp; a timestamp above 0 becomes a
     * "free until" subtitle. With no rewards, a confirm dialog offers the newbie gift. Otherwise a
     * list shows each reward, with a claim action on available ones plus the newbie gift action.
     */
    private fun myReward() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = Jisu.api(requireContext())
                val (rewards, free) = api.rewardList()
                val subtitle = free.takeIf { it > 0 }?.let { "免费时长至 ${fmt(it)}" }
                if (rewards.isEmpty()) {
                    JisuPress.confirm(
                        requireContext(),
                        "我的奖励",
                        "暂无奖励" + (subtitle?.let { "\n$it" }.orEmpty()),
                        "领取新人礼", "关闭", iconRes = R.drawable.jisu_ic_gift,
                        onConfirm = {
                            viewLifecycleOwner.lifecycleScope.launch {
                                try {
                                    val j = Jisu.api(requireContext()).post("/reward/newbie.php", JSONObject(), auth = true)
                                    val msg = j.optString("message")
                                    Toast.makeText(
                                        requireContext(),
                                        msg.ifBlank { "领取成功" },
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // A forced refresh makes the new membership time show on the
                                    // page right after the gift is claimed.
                                    refreshUser(true)
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        requireContext(),
                                        e.message ?: "领取失败",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    )
                    return@launch
                }
                // Shared holder so each row's claim action can dismiss the list dialog
                val dlgHolder = arrayOfNulls<AlertDialog>(1)
                // The holder is filled when list() returns, and row clicks read it only when
                // tapped, so claimReward sees the shown dialog.
                dlgHolder[0] = JisuPress.list(
                    requireContext(),
                    "我的奖励",
                    rewards.map { item ->
                        val can = item.status == "available"
                        JisuDialogs.ListItem(
                            title = item.title,
                            subtitle = "${item.minutes} 分钟 · ${item.status}",
                            actionLabel = if (can) "领取" else null,
                            onClick = if (can) ({
                                // Each claim starts its own coroutine and reuses the api instance
                                // captured when the list was loaded.
                                viewLifecycleOwner.lifecycleScope.launch { claimReward(api, item, dlgHolder) }
                            }) else null
                        )
                    },
                    subtitle,
                    "领取新人礼",
                    iconRes = R.drawable.jisu_ic_gift,
                    onAction = {
                        viewLifecycleOwner.lifecycleScope.launch {
                            try {
                                val j = Jisu.api(requireContext()).post("/reward/newbie.php", JSONObject(), auth = true)
                                val msg = j.optString("message")
                                Toast.makeText(
                                    requireContext(),
                                    msg.ifBlank { "领取成功" },
                                    Toast.LENGTH_SHORT
                                ).show()
                                refreshUser(true)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    requireContext(),
                                    e.message ?: "领取失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts the reward id to the claim endpoint and closes the list dialog only on success,
     * showing the server message or a default text. On failure the list stays open for a retry.
     * The page is not refreshed here.
     */
    private suspend fun claimReward(
        api: JisuApi,
        item: RewardItem,
        dlgHolder: Array<AlertDialog?>
    ) {
        try {
            val j = api.post("/reward/claim.php", JSONObject().put("id", item.id), auth = true)
            dlgHolder[0]?.dismiss()
            val msg = j.optString("message")
            Toast.makeText(requireContext(), msg.ifBlank { "领取成功" }, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "领取失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun softwareBackup() {
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed content fetch becomes null and then "", so the built-in description below
            // is used instead.
            val backupContent = runCatching { Jisu.api(requireContext()).contentPage("backup").content }.getOrNull()
                ?: ""
            val desc = backupContent.ifBlank { "需先绑定邮箱。开启后可获时长奖励（请到「我的奖励」领取）。" }
            JisuPress.confirm(
                requireContext(),
                "软件防丢失",
                desc,
                "立即开启", "取消", iconRes = R.drawable.jisu_ic_lock,
                onConfirm = {
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            // The backup response is handled like the bind response: it replaces
                            // the stored user_json, keeps the old token when it carries none, and
                            // rebinds the page.
                            val u = Jisu.api(requireContext()).post("/reward/backup.php", JSONObject(), auth = true)
                            val prefs = requireContext().applicationContext
                                .getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
                            val editor = prefs.edit().putString("user_json", u.toString())
                            // Keep the stored token when the response carries none
                            val token = u.optString("token").ifBlank { null }
                                ?: prefs.getString("token", null)?.takeIf { t -> t.isNotBlank() }
                            editor.putString("token", token).apply()
                            bindUser(u)
                            Toast.makeText(requireContext(), "已开启防丢失", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // Errors here use a long toast, unlike the short ones elsewhere on
                            // this page.
                            Toast.makeText(requireContext(), e.message ?: "开启失败", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            )
        }
    }

    companion object {
        @JvmStatic
        fun fmt(ts: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts))
    }
}
