/*
 * Drives the home screen of the accelerator app. It reads and writes the selected line, mode and
 * cached user through JisuSession, and starts or stops the proxy service. It follows the service's
 * running state by registering as a Remote.broadcasts observer between onStart and onStop, and
 * repaints the power button on each callback. While the view is started, a coroutine polls traffic
 * once a second. Connects and reconnects set the connecting flag, which blocks repeated power taps
 * until the launched coroutine finishes.
 */
package com.github.kr328.clash.jisu.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.github.kr328.clash.core.util.scaleTraffic
import com.github.kr328.clash.core.util.trafficString
import com.github.kr328.clash.jisu.Jisu
import com.github.kr328.clash.jisu.ui.refreshNotice as refreshNoticeBanner
import com.github.kr328.clash.jisu.ui.refreshUserQuiet as refreshUserQuietly
import com.github.kr328.clash.jisu.ui.showTroubleshoot as showTroubleshootReport
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.withClash
import com.github.metacubex.clash.meta.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import java.util.UUID

import kotlin.coroutines.resume

/**
 * Jisu home: line card, power button, mode switch, notice / expire / newbie banners
 * and the forwarded-traffic counter.
 */
class HomeFragment : Fragment(), Broadcasts.Observer {

    /**
     * Set while a connect or reconnect coroutine runs; refreshPowerUi shows it ahead of the
     * running state, and the power button ignores taps while it is true.
     */
    var connecting: Boolean = false
    /**
     * The single polling job from startTrafficLoop; kept so a restart or onStop can cancel it and
     * two loops never run side by side.
     */
    var trafficJob: Job? = null
    /**
     * Bridge from the VPN permission result back into the suspended startConnect coroutine; only
     * one request is pending at a time.
     */
    var vpnContinuation: ((Boolean) -> Unit)? = null

    // Title/message of the current service notice, shown when the banner is tapped.
    var noticeTitle: String = "线路维护中"
    /**
     * Filled by refreshNotice when a notice is shown; when blank, showNoticeDetail uses its own
     * fallback text instead.
     */
    var noticeMessage: String = ""

    /**
     * Registered as a property initializer, as AndroidX requires, before the fragment is created.
     * The result code is ignored: any return from the picker repaints the line, and if the service
     * is running it is reconnected so the newly chosen line takes effect.
     */
    val linePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshLineUi()
        if (Remote.broadcasts.clashRunning) {
            reconnectAfterLineChange()
        }
    }

    /**
     * A denied or cancelled dialog yields false, so startConnect skips connecting.
     */
    val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        vpnContinuation?.invoke(result.resultCode == Activity.RESULT_OK)
        // Cleared after use so a later result cannot resume a coroutine that was already resumed.
        vpnContinuation = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_jisu_home, container, false)
    }

    /**
     * Builds a session from the application context so it does not hold on to this fragment's
     * context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val jisu = JisuSession(ctx.applicationContext)

        view.findViewById<TextView>(R.id.home_version).text = "v2.0.20"

        view.findViewById<View>(R.id.btn_cs).setOnClickListener {
            JisuPress.alert(
                requireContext(),
                "在线客服",
                "客服 Telegram:@example_support\n（点一下即可复制）",
                copyText = "@example_support"
            )
        }
        view.findViewById<View>(R.id.btn_invite_shortcut).setOnClickListener {
            (activity as? JisuMainActivity)?.switchTab(R.id.nav_invite)
        }

        // Dismissing hides both the OK button and the notice body, but not the banner itself, so
        // tapping the banner can still open the details.
        view.findViewById<View>(R.id.btn_notice_ok).setOnClickListener {
            it.visibility = View.GONE
            view.findViewById<View>(R.id.notice_body).visibility = View.GONE
        }

        view.findViewById<View>(R.id.notice_banner).setOnClickListener { showNoticeDetail() }
        // Expired plan → open the VIP tab.
        view.findViewById<View>(R.id.btn_expire_recharge).setOnClickListener {
            // Stored as well as switched to, presumably so the activity can pick up the VIP tab
            // even if the direct switch does not happen here.
            JisuMainActivity.pendingTabId = R.id.nav_vip
            (activity as? JisuMainActivity)?.switchTab(R.id.nav_vip)
        }
        view.findViewById<View>(R.id.btn_newbie_claim).setOnClickListener { claimNewbieFromBanner() }
        view.findViewById<View>(R.id.help_banner).setOnClickListener {
            JisuPress.confirm(requireContext(), "查看帮助", "打开帮助中心教程，学习如何使用和配置加速。", "打开", "取消") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/")))
            }
        }

        view.findViewById<View>(R.id.line_card).setOnClickListener { linePicker.launch(Intent(requireContext(), LineSelectActivity::class.java)) }
        // One button does three things: it stops a running service, connects to the saved line,
        // or, when no line is saved, opens the picker first. The picker's callback does not
        // connect a stopped service, so a second tap is needed.
        view.findViewById<View>(R.id.btn_power).setOnClickListener {
            if (connecting) return@setOnClickListener
            if (Remote.broadcasts.clashRunning) {
                requireContext().stopClashService()
                refreshPowerUi()
            } else {
                // A fresh session is read on each tap, so a line chosen in the picker since the
                // view was created is used.
                val selectedNode = JisuSession(requireContext().applicationContext).selectedNodeId
                if (!selectedNode.isNullOrBlank()) {
                    startConnect(selectedNode)
                } else {
                    linePicker.launch(Intent(requireContext(), LineSelectActivity::class.java))
                }
            }
        }

        // Press feedback; banners may be absent from the layout, hence the null checks.
        JisuPress.bind(view.findViewById(R.id.btn_power), 3)
        JisuPress.bind(view.findViewById(R.id.line_card), 2)
        JisuPress.bind(view.findViewById(R.id.help_banner), 2)
        JisuPress.bind(view.findViewById(R.id.btn_invite_shortcut), 2)
        JisuPress.bind(view.findViewById(R.id.btn_cs), 1)
        view.findViewById<View?>(R.id.notice_banner)?.let { JisuPress.bind(it, 2) }
        view.findViewById<View?>(R.id.btn_expire_recharge)?.let { JisuPress.bind(it, 2) }
        view.findViewById<View?>(R.id.btn_newbie_claim)?.let { JisuPress.bind(it, 2) }

        // Mode switch: smart / global.
        val modeSmart = view.findViewById<TextView>(R.id.mode_smart)
        val modeGlobal = view.findViewById<TextView>(R.id.mode_global)
        JisuPress.bind(modeSmart, 1, 0.97f)
        JisuPress.bind(modeGlobal, 1, 0.97f)

        // Both segments are repainted on every change, because exactly one is selected: any mode
        // other than "global" counts as smart.
        fun applyModeUi() {
            val global = jisu.mode == "global"
            modeSmart.isSelected = !global
            modeGlobal.isSelected = global
            modeSmart.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (!global) R.color.jisu_brand else R.color.jisu_text_secondary
                )
            )
            modeGlobal.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (global) R.color.jisu_brand else R.color.jisu_text_secondary
                )
            )
            modeSmart.setTypeface(null, if (!global) Typeface.BOLD else Typeface.NORMAL)
            modeGlobal.setTypeface(null, if (global) Typeface.BOLD else Typeface.NORMAL)
            modeSmart.setBackgroundResource(R.drawable.jisu_seg_item)
            modeGlobal.setBackgroundResource(R.drawable.jisu_seg_item)
        }

        fun selectMode(mode: String) {
            // The mode is written before applyModeUi because that function reads it back from the
            // session rather than taking a parameter.
            jisu.mode = mode
            applyModeUi()
            flash(if (mode == "global") "全局代理" else "智能模式")
            // A running connection is restarted so the new mode takes effect.
            if (Remote.broadcasts.clashRunning) reconnectAfterLineChange()
        }
        // The smart segment stores the value "rule"; only "global" is compared anywhere in this
        // file.
        modeSmart.setOnClickListener { selectMode("rule") }
        modeGlobal.setOnClickListener { selectMode("global") }
        applyModeUi()

        refreshLineUi()
        refreshPowerUi()
        refreshBanners()
        refreshNotice()

        // Runs after the first repaint, so the placeholder line name shows until the default line
        // is chosen and refreshLineUi runs again.
        ensureDefaultLine()

        // First-run newbie gift prompt, shown once when the user can still claim it.
        val jisuSession = JisuSession(requireContext().applicationContext)
        val prefs = jisuSession.prefs
        // This reads the cached user only; refreshUserQuiet further down fetches newer data
        // afterwards, so a user whose cache is still empty is not prompted on this view creation.
        if (!prefs.getBoolean("newbie_prompted", false)) {
            val user = jisuSession.userJson()
            val canClaim = user?.optBoolean("canClaimNewbie") ?: false
            if (canClaim) {
                // The flag is saved before the dialog opens, so the prompt is shown once even if
                // the user taps "later" or leaves the screen.
                prefs.edit().putBoolean("newbie_prompted", true).apply()
                JisuPress.confirm(
                    requireContext(),
                    "新人礼",
                    "领取免费线路时长奖励，马上体验加速。",
                    "立即领取",
                    "稍后",
                    iconRes = R.drawable.jisu_ic_gift
                ) {
                    // Launched in the view's lifecycle scope, so the claim is cancelled if the
                    // view is destroyed during the request.
                    viewLifecycleOwner.lifecycleScope.launch { claimNewbieReward(jisuSession) }
                }
            }
        }

        refreshUserQuiet()
    }

    /**
     * Repaints are done again here because the service may have started or stopped while the
     * fragment was not observing broadcasts.
     */
    override fun onStart() {
        super.onStart()
        Remote.broadcasts.receivers.add(this)
        refreshPowerUi()
        refreshBanners()
        refreshNotice()
        startTrafficLoop()
    }

    override fun onStop() {
        // The poll is cancelled and the observer removed before super.onStop, so no callback or
        // tick reaches the view after it stops.
        trafficJob?.cancel(); trafficJob = null
        Remote.broadcasts.receivers.remove(this)
        super.onStop()
    }

    override fun onProfileChanged() {}
    override fun onProfileLoaded() { refreshPowerUi() }
    override fun onProfileUpdateCompleted(uuid: UUID?) {}
    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {}
    override fun onServiceRecreated() { refreshPowerUi() }
    /**
     * The loop is restarted when the service starts. startTrafficLoop cancels any previous job, so
     * this never runs a second loop alongside the one from onStart.
     */
    override fun onStarted() {
        refreshPowerUi()
        startTrafficLoop()
    }
    override fun onStopped(cause: String?) { refreshPowerUi() }

    /**
     * Returns early when there is no view, because activity-result and broadcast callbacks can
     * arrive after the view is gone.
     */
    fun refreshLineUi() {
        val view = this.view ?: return
        val prefs = JisuSession(requireContext().applicationContext).prefs
        view.findViewById<TextView>(R.id.line_name).text =
            prefs.getString("node_name", null)?.takeIf { it.isNotBlank() } ?: "请选择线路"
        view.findViewById<TextView>(R.id.line_meta).text = "流畅：近端 >"
    }

    /**
     * Flip the power button + status label from Remote.broadcasts.clashRunning;
     * the short "connecting" state overrides both.
     */
    fun refreshPowerUi() {
        // Can be called from broadcast callbacks at any time, so a missing view is a silent no-op.
        val view = this.view ?: return
        val running = Remote.broadcasts.clashRunning
        val btn = view.findViewById<LinearLayout>(R.id.btn_power)
        val label = view.findViewById<TextView>(R.id.power_label)
        when {
            connecting -> {
                btn.setBackgroundResource(R.drawable.jisu_power_on); label.text = "连接中"
            }
            running -> {
                btn.setBackgroundResource(R.drawable.jisu_power_on)
                label.text = requireContext().resources.getString(R.string.jisu_connected)
            }
            else -> {
                btn.setBackgroundResource(R.drawable.jisu_power_idle)
                label.text = requireContext().resources.getString(R.string.jisu_not_connected)
                // Only the idle branch hides the counter; the running branches leave its
                // visibility to refreshTraffic.
                view.findViewById<TextView>(R.id.traffic_text).visibility = View.GONE
            }
        }
    }

    /** Shows a short status message that hides itself after 1.8 s. */
    fun flash(msg: String) {
        val view = this.view ?: return
        val t = view.findViewById<TextView>(R.id.status_toast) ?: return
        t.text = msg
        t.visibility = View.VISIBLE
        // Each call posts its own hide, so a message shown within 1.8 s of an earlier one is
        // hidden when the earlier delay ends.
        t.postDelayed({ t.visibility = View.GONE }, 1800)
    }

    fun showNoticeDetail() {
        // A blank message, for example before any notice has been loaded, falls back to a generic
        // line-maintenance text under the current noticeTitle.
        val body = noticeMessage.takeIf { it.isNotBlank() }
            ?: "上游线路暂时不可用。加速可能显示已连接但打不开网页；登录、支付、邀请不受影响。"
        JisuPress.confirm(
            requireContext(),
            noticeTitle,
            body,
            "去排查",
            "关闭",
            iconRes = R.drawable.jisu_ic_robot
        ) {
            showTroubleshoot()
        }
    }

    private fun showTroubleshoot() {
        viewLifecycleOwner.lifecycleScope.launch {
            // ShowTroubleshoot.kt builds the report and shows it with its copy action.
            showTroubleshootReport()
        }
    }

    private fun claimNewbieFromBanner() {
        JisuPress.confirm(
            requireContext(),
            "新人礼",
            "领取免费线路时长奖励，马上体验加速。",
            "立即领取",
            "稍后",
            iconRes = R.drawable.jisu_ic_gift
        ) {
            viewLifecycleOwner.lifecycleScope.launch {
                // The claim failure is swallowed so that refreshBanners still runs and the banner
                // reflects whatever state the session now holds.
                runCatching { claimNewbieReward(JisuSession(requireContext().applicationContext)) }
                refreshBanners()
            }
        }
    }

    /**
     * The flag is set and painted before the permission check, so the button shows "connecting"
     * even while the system VPN dialog is open.
     */
    fun startConnect(nodeId: String) {
        connecting = true
        refreshPowerUi()
        val connection = Jisu.connect(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // Ask for VPN permission first; the result arrives through vpnPermission.
            val intent = VpnService.prepare(requireContext())
            // VpnService.prepare returns null when permission is already held, and the ||
            // short-circuit then skips the dialog. Otherwise the coroutine suspends until
            // vpnPermission resumes it with the user's answer.
            val granted = intent == null || suspendCancellableCoroutine<Boolean> { cont ->
                vpnContinuation = { ok -> cont.resume(ok) }
                vpnPermission.launch(intent)
            }
            if (granted) {
                // Calls the two-argument startConnect with the connection built above; any failure
                // is swallowed, so the finally-like reset below always runs.
                runCatching { startConnect(connection, nodeId) }
            }
            // Reached whether permission was denied, the connect failed or it succeeded, so the
            // connecting state cannot get stuck on. It is skipped only if the scope is cancelled
            // while suspended.
            connecting = false
            refreshPowerUi()
        }
    }

    fun reconnectAfterLineChange() {
        // With no saved line there is nothing to reconnect to, so the flag is left untouched and
        // the button state does not change.
        val nodeId = JisuSession(requireContext().applicationContext).selectedNodeId ?: return
        connecting = true
        refreshPowerUi()
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { reconnectAfterLineChange(nodeId) }
            connecting = false
            refreshPowerUi()
        }
    }

    /** Picks a default line when none has been selected yet. */
    private fun ensureDefaultLine() {
        val session = JisuSession(requireContext().applicationContext)
        val selected = session.selectedNodeId
        // Only a null or blank selection triggers the lookup, so a line chosen by the user is
        // never overwritten.
        if (selected.isNullOrBlank()) {
            viewLifecycleOwner.lifecycleScope.launch {
                // refreshLineUi runs even if picking a default fails, and then keeps showing the
                // placeholder name.
                runCatching { ensureDefaultLine(session) }
                refreshLineUi()
            }
        }
    }

    /** Refreshes the cached user in the background, then the banners. */
    private fun refreshUserQuiet() {
        // The banners are redrawn only after the quiet refresh returns, because refreshBanners
        // reads the cached user JSON synchronously.
        viewLifecycleOwner.lifecycleScope.launch {
            refreshUserQuietly()
            refreshBanners()
        }
    }

    /** Fetch the service/operator notice banner (hidden on failure or when empty). */
    private fun refreshNotice() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The view is read inside the coroutine, so a view destroyed before the coroutine
            // starts just ends the job.
            val view = this@HomeFragment.view ?: return@launch
            val body = view.findViewById<View>(R.id.notice_body)
            val t = view.findViewById<TextView>(R.id.notice_title)
            val m = view.findViewById<TextView>(R.id.notice_msg)
            // RefreshNotice.kt fetches the notice once and fills the banner and the notice fields;
            // an inactive or failed notice leaves the banner hidden and the body too.
            runCatching {
                refreshNoticeBanner()
                // A hidden banner is turned into a thrown IllegalStateException, which routes an
                // inactive notice to onFailure and hides the body.
                check(view.findViewById<View>(R.id.notice_banner).visibility == View.VISIBLE)
                // The title and message are captured right after the fetch into an anonymous
                // object, so onSuccess works from that snapshot.
                object { val title = noticeTitle; val message = noticeMessage }
            }.onSuccess {
                // Used only to test for emptiness. For example, title "Maintenance" with a blank
                // message gives the non-blank text "Maintenance", while two blank parts give an
                // empty string and hide the body.
                val txt = listOf(it.title, it.message).filter { s -> s.isNotBlank() }.joinToString("：")
                if (txt.isBlank()) {
                    body.visibility = View.GONE
                } else {
                    t.text = it.title.ifBlank { "公告" }
                    // A title-only notice repeats the title as its message, and the same fallbacks
                    // are written back to the fields that showNoticeDetail reads.
                    m.text = it.message.ifBlank { it.title }
                    noticeTitle = it.title.ifBlank { "公告" }
                    noticeMessage = it.message.ifBlank { it.title }
                    body.visibility = View.VISIBLE
                }
            }.onFailure {
                body.visibility = View.GONE
            }
        }
    }

    fun startTrafficLoop() {
        trafficJob?.cancel()
        // Runs in the view's lifecycle scope, so the loop also ends when the view is destroyed,
        // not only in onStop.
        trafficJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                refreshTraffic()
                delay(1000L)
            }
        }
    }

    /** Shows the total forwarded traffic (upload in the high 32 bits, download in the low ones). */
    suspend fun refreshTraffic() {
        val traffic = this.view?.findViewById<TextView>(R.id.traffic_text) ?: return
        if (!Remote.broadcasts.clashRunning) {
            traffic.visibility = View.GONE
            return
        }
        runCatching {
            // Failures in the remote query are swallowed, so the counter keeps its last text and
            // the loop tries again one second later.
            val total = withClash { queryTrafficTotal() }
            // For example, total = (3 shl 32) or 5 gives 3 from the high half and 5 from the low
            // mask. Each half is passed through scaleTraffic, and the two are added before
            // formatting.
            val upload = scaleTraffic(total ushr 32)
            traffic.text = "已转发 " + trafficString(scaleTraffic(total and 0xffffffffL) + upload)
            traffic.visibility = View.VISIBLE
        }
    }

    /**
     * Bottom banners: plan expiry + newbie gift.
     *
     *  - VIP valid:              expiry banner hidden
     *  - otherwise:              expiry banner with free minutes / expired / not subscribed text
     *  - canClaimNewbie:         newbie banner shown
     */
    fun refreshBanners() {
        val view = this.view ?: return
        val expireBanner   = view.findViewById<View>(R.id.expire_banner)
        val expireText     = view.findViewById<TextView>(R.id.expire_banner_text)
        val expireBtn      = view.findViewById<TextView>(R.id.btn_expire_recharge)
        val newbieBanner   = view.findViewById<View>(R.id.newbie_banner)

        val user = JisuSession(requireContext().applicationContext).userJson()

        // A user who has never been cached, or whose data is missing, sees neither banner.
        if (user == null) {
            // Nothing to show → hide both.
            expireBanner.visibility = View.GONE
            newbieBanner.visibility = View.GONE
            return
        }

        // Both camelCase and snake_case keys are accepted.
        val vipValid    = user.optBoolean("isVipValid")
        // A value of 0 or less under the camelCase key falls back to the snake_case key, which
        // itself defaults to 0.
        val vipExpire   = user.optLong("vipExpireAt", 0L).takeIf { it > 0L }
            ?: user.optLong("vip_expire_at", 0L)
        // Uses the same fallback. This value drives the minutes calculation: an expiry 90 s ahead
        // gives 90000 / 60000 = 1, plus 1, so 2 minutes. One 30 s ahead gives 0 + 1 = 1, so any
        // unexpired remainder shows at least one minute.
        val freeExpire  = user.optLong("freeExpireAt", 0L).takeIf { it > 0L }
            ?: user.optLong("free_expire_at", 0L)
        // Remaining free minutes; derived from the free expiry (ms) when not sent.
        val freeMinutes = user.optInt("freeRemainMinutes", 0).takeIf { it > 0 }
            ?: if (freeExpire > System.currentTimeMillis()) {
                ((freeExpire - System.currentTimeMillis()) / 60_000L + 1L).toInt().coerceAtLeast(1)
            } else {
                0
            }

        // A valid VIP hides the banner even when free minutes remain. Note that isVipValid is read
        // only under its camelCase key.
        if (vipValid) {
            expireBanner.visibility = View.GONE
        } else {
            expireBanner.visibility = View.VISIBLE
            // Free time takes precedence over an expired plan. A user with both a past VIP expiry
            // and free minutes sees the free-minutes text.
            if (freeMinutes > 0) {
                expireText.text = "免费时长剩余 ${freeMinutes} 分钟，VIP 线路请开通会员"
                expireBtn.text = "去开通"
            } else if (vipExpire > 0L) {
                // Any positive vipExpire counts as expired here, because vipValid was already
                // false.
                expireText.text = "您的会员已到期，请尽快充值"
                expireBtn.text  = "去充值"
            } else {
                expireText.text = "您尚未开通会员，开通后可用 VIP 专线"
                expireBtn.text  = "去开通"
            }
        }

        // —— 新人礼 ——
        newbieBanner.visibility =
            if (user.optBoolean("canClaimNewbie") || user.optBoolean("can_claim_newbie")) View.VISIBLE else View.GONE
    }
}
