/*
 * Runs the VIP purchase screen. It loads plans and payment channels from JisuApi, draws them as
 * selectable cards, shows the membership state from the user JSON cached in the "jisu_session"
 * preferences, creates an order and opens its payment link. The plan and channel lists and the two
 * selected ids are shared state: every selection click re-renders from them, and checkout resolves
 * them by id. An unfinished order's id is kept in preferences under "pending_order_id" so that
 * onResume can poll it again. pollJob holds the single polling coroutine, which onDestroyView
 * cancels.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import com.github.kr328.clash.jisu.api.PayChannel
import com.github.kr328.clash.jisu.api.VipPlan
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VipFragment : Fragment() {

    /**
     * Replaced as a whole by loadAll. Selections are matched against these lists by id, so an id
     * that no longer appears yields no plan or channel.
     */
    private var plans: List<VipPlan> = emptyList()
    private var channels: List<PayChannel> = emptyList()
    private var selectedPlanId: String? = null
    private var selectedChannelId: String? = null
    /**
     * At most one polling coroutine exists, because pollOrder cancels this job before it launches
     * a new one.
     */
    private var pollJob: Job? = null

    /**
     * Pairs of (icon text, label) that onViewCreated lays out in rows of three, so these six
     * entries give two full rows.
     */
    private val benefitItems = listOf(
        "VIP" to "VIP专线",
        "100M" to "100M速率",
        "3台" to "3台设备",
        "稳" to "抗丢包抖动",
        "2K" to "2K高清",
        "密" to "隐私加密",
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_jisu_vip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Until loadAll finishes, both lists are empty, so an early tap finds nothing and shows
        // the "choose a plan and payment method" toast.
        view.findViewById<View>(R.id.btn_checkout).setOnClickListener {
            val plan = plans.firstOrNull { it.id == selectedPlanId }
            val channel = channels.firstOrNull { it.id == selectedChannelId }
            if (plan == null || channel == null) {
                Toast.makeText(requireContext(), "请选择套餐与支付方式", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Launched in the view-lifecycle scope, so the order request stops if the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                createAndPay(plan.id, channel.id)
            }
        }
        JisuPress.bind(view.findViewById(R.id.btn_checkout), 3)

        // 权益网格（2 行 ×3）
        view?.let { v ->
            val grid = v.findViewById<LinearLayout>(R.id.benefits_grid)
            grid?.let {
                it.removeAllViews()
                // chunked(3) splits six items into two rows. With seven items the last row would
                // hold one item and get padded below.
                benefitItems.chunked(3).forEach { row ->
                    val rowLayout = LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
                    }
                    row.forEach { (icon, label) ->
                        val item = layoutInflater.inflate(R.layout.item_jisu_benefit, rowLayout, false)
                        item.findViewById<TextView>(R.id.benefit_icon).text = icon
                        item.findViewById<TextView>(R.id.benefit_label).text = label
                        rowLayout.addView(item)
                    }
                    // 填充空位使 3 格均分
                    while (rowLayout.childCount < 3) {
                        rowLayout.addView(View(requireContext()).apply {
                            layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                        })
                    }
                    it.addView(rowLayout)
                }
            }
        }

        // The header is drawn at once from the cached user. Plans and channels come later from the
        // network.
        bindUserHeader()
        viewLifecycleOwner.lifecycleScope.launch {
            loadAll()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the header from the cache first, then asks the server for fresh user info. On
        // first display this also runs right after onViewCreated.
        bindUserHeader()
        viewLifecycleOwner.lifecycleScope.launch {
            // 回到页面强拉一次 userInfo，刷新会员到期时间
            refreshUserThenBind()
        }
        // 存在待确认订单时轮询订单状态
        val orderId = requireContext().applicationContext
            .getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
            .getString("pending_order_id", null)
        // createAndPay sets this id. Twenty rounds with 2.5 s gaps wait up to 47.5 s, plus request
        // time.
        if (!orderId.isNullOrBlank()) {
            pollOrder(20, orderId)
        }
    }

    override fun onDestroyView() {
        // Stops polling before the view goes away, since the loop touches views and
        // requireContext.
        pollJob?.cancel()
        super.onDestroyView()
    }

    private fun bindUserHeader() {
        // Returns quietly when there is no view, because coroutines can call this after the view
        // is gone.
        val root = view ?: return
        val prefs = requireContext().applicationContext
            .getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
        // Missing or malformed JSON becomes null through runCatching. Every field below then falls
        // back to its default.
        val userJson = prefs.getString("user_json", null)?.runCatching { JSONObject(this) }?.getOrNull()
        // Uses "userId" first and "id" if that is blank. When both are empty the badge shows "—".
        val userId = userJson?.optString("userId")?.takeIf { it.isNotBlank() }
            ?: userJson?.optString("id").orEmpty()
        root.findViewById<TextView>(R.id.vip_user_badge).text =
            "ID: " + userId.ifBlank { "—" }
        val statusView = root.findViewById<TextView>(R.id.vip_status_text)
        val expireView = root.findViewById<TextView>(R.id.vip_expire_text)
        // Accepts camelCase or snake_case keys. A zero or negative value counts as absent, so with
        // no expiry the result is 0.
        val expireAt = userJson?.optLong("vipExpireAt")
            ?.takeIf { it > 0L }
            ?: userJson?.optLong("vip_expire_at")
                ?.takeIf { it > 0L }
            ?: 0L
        val now = System.currentTimeMillis()
        // Valid if the server flag is true, or if the expiry is in the future and vipType is "vip"
        // or "svip".
        val isVipValid = userJson?.optBoolean("isVipValid") == true ||
            (expireAt > now && userJson?.optString("vipType")?.let { it == "vip" || it == "svip" } == true)

        if (isVipValid && expireAt > now) {
            val diff = expireAt - now
            // Example: a diff of 90,000,000 ms gives days = 1 and a remainder of 3,600,000 ms, so
            // hours = 1 and the text reads "1天1小时".
            val days = (diff / 86_400_000L).toInt()
            val hours = ((diff % 86_400_000L) / 3_600_000L).toInt()
            statusView.text = "会员有效期内 · 剩余 ${if (days < 0) 0 else days}天${hours}小时"
            expireView.text = "到期时间 ${formatExpire(expireAt)}（续费将累计叠加）"
            expireView.visibility = View.VISIBLE
        } else if (expireAt > 0L) {
            statusView.text = "会员已过期，请续费"
            expireView.text = "已于 ${formatExpire(expireAt)} 到期"
            expireView.visibility = View.VISIBLE
        } else {
            statusView.text = "暂未开通会员"
            expireView.text = "开通后时长从当前时间起算；续费可累计叠加"
            expireView.visibility = View.VISIBLE
        }
        // 主按钮文案：续费 / 开通
        root.findViewById<TextView>(R.id.btn_checkout).text =
            if (isVipValid) "立即续费" else "立即开通"
        // Repaints the checkout bar too, because this method is also called after polling and
        // refreshes.
        refreshCheckoutBar()
    }

    /**
     * Fetches the user, stores it as user_json, and redraws the header from that cache.
     */
    private suspend fun refreshUserThenBind() {
        try {
            val session = JisuSession(requireContext().applicationContext)
            val api = JisuApi { session.token }
            val user = api.userInfo()
            val prefs = requireContext().applicationContext
                .getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
            // Keeps the token from the response if it is non-blank, otherwise the stored one. If
            // both are blank, putString with null removes the key.
            prefs.edit()
                .putString("user_json", user.toString())
                .putString(
                    "token",
                    user.optString("token").takeIf { it.isNotBlank() }
                        ?: prefs.getString("token", null)?.takeIf { it.isNotBlank() },
                )
                .apply()
            // Reached only on success. Any failure, including a 401, is swallowed and leaves the
            // cached header as it was.
            bindUserHeader()
        } catch (_: Throwable) {
            // 静默，仅保留已有缓存显示
        }
    }

    /**
     * rounds is the number of status queries. The delay sits only between queries, so n rounds
     * wait (n-1) × 2.5 s in total.
     */
    private fun pollOrder(rounds: Int, orderId: String) {
        pollJob?.cancel()
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            val session = JisuSession(requireContext().applicationContext)
            val api = JisuApi { session.token }
            repeat(rounds) {
                try {
                    val order = api.orderStatus(orderId)
                    val status = order.optString("status")
                    // On "paid": store the returned user if present, clear the pending id, redraw
                    // the header, tell the user, and stop.
                    if (status == "paid") {
                        // 保存订单返回的用户信息
                        val u = order.optJSONObject("user")
                        if (u != null) {
                            val sp = JisuSession(requireContext().applicationContext)
                            sp.saveUser(u)
                        }
                        // putString with null deletes the key, so later onResume calls no longer
                        // poll this order.
                        JisuSession(requireContext().applicationContext).prefs.edit().putString("pending_order_id", null).apply()
                        bindUserHeader()
                        Toast.makeText(requireContext(), "支付成功，会员已开通", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    // On "refunded" or "cancelled", the pending id is cleared silently and polling
                    // stops. Any other status moves on to the next round.
                    if (status == "refunded" || status == "cancelled") {
                        JisuSession(requireContext().applicationContext).prefs.edit().putString("pending_order_id", null).apply()
                        return@launch
                    }
                } catch (e: JisuApiException) {
                    // A 401 stops polling and ends the session. Other API errors and exceptions
                    // just use up that round.
                    if (e.code == 401) { handleAuth(e); return@launch }
                } catch (_: Exception) {}
                if (it < rounds - 1) {
                    delay(2500)
                }
            }
            // Reached only when no round saw a final status. The pending id stays, so the next
            // onResume polls again.
            Toast.makeText(requireContext(), "尚未确认到账，请稍后再试或联系客服", Toast.LENGTH_LONG).show()
        }
    }

    private fun refreshCheckoutBar() {
        val root = view ?: return
        val plan = plans.firstOrNull { it.id == selectedPlanId }
        // Shows the selected plan, or a prompt when none matches. "%.0f" rounds the price to whole
        // yuan, so 29.9 shows as "¥ 30".
        root.findViewById<TextView>(R.id.checkout_label).text = plan?.let { "VIP ${it.name}" } ?: "请选择套餐"
        root.findViewById<TextView>(R.id.checkout_price).text =
            plan?.let { "¥ ${"%.0f".format(it.price)}" } ?: "¥ —"
    }

    private fun renderChannels() {
        val root = view ?: return
        val box = root.findViewById<LinearLayout>(R.id.channels_container) ?: return
        // Rebuilds the whole list, so selection changes are shown by recreating every item.
        box.removeAllViews()
        if (channels.isEmpty()) {
            box.addView(TextView(requireContext()).apply {
                text = "暂无支付渠道"
                setTextColor(ContextCompat.getColor(requireContext(), R.color.jisu_text_secondary))
                setPadding(8, 8, 8, 8)
            })
            return
        }
        channels.forEach { channel ->
            val item = layoutInflater.inflate(R.layout.item_jisu_pay_channel, box, false)
            val isSelected = channel.id == selectedChannelId
            // A channel counts as WeChat if its type contains "wechat" in any case or its id
            // starts with "wx". All others get the other glyph in a blue color.
            val wechat = channel.type.contains("wechat", true) || channel.id.startsWith("wx")
            item.findViewById<TextView>(R.id.pay_icon).apply {
                text = if (wechat) "微" else "支"
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        when {
                            wechat -> R.color.jisu_success
                            else -> android.R.color.holo_blue_dark
                        },
                    ),
                )
            }
            item.findViewById<TextView>(R.id.pay_name).text =
                channel.name.ifBlank { channel.id }
            val radio = item.findViewById<View>(R.id.pay_radio)
            radio.setBackgroundResource(if (isSelected) R.drawable.jisu_radio_on else R.drawable.jisu_radio_off)
            item.background = requireContext().getDrawable(
                if (isSelected) R.drawable.jisu_pay_on else R.drawable.jisu_pay_off,
            )
            // Selecting a channel just re-renders the channels. The checkout bar shows no channel,
            // so it is left alone.
            item.setOnClickListener {
                selectedChannelId = channel.id
                renderChannels()
            }
            JisuPress.bind(item, 1, 0.97f)
            box.addView(item)
        }
    }

    private fun renderPlans() {
        val root = view ?: return
        val container = root.findViewById<LinearLayout>(R.id.plans_container) ?: return
        // Rebuilt from scratch each time, like the channel list.
        container.removeAllViews()
        if (plans.isEmpty()) {
            container.addView(TextView(requireContext()).apply {
                text = "暂无套餐"
                setTextColor(ContextCompat.getColor(requireContext(), R.color.jisu_text_secondary))
            })
            return
        }
        plans.forEach { plan ->
            val item = layoutInflater.inflate(R.layout.item_jisu_plan, container, false)
            val isSelected = plan.id == selectedPlanId
            item.findViewById<TextView>(R.id.plan_name).text = plan.name
            item.findViewById<TextView>(R.id.plan_days).text = "${plan.days}天"
            item.findViewById<TextView>(R.id.plan_price).text = "¥${"%.0f".format(plan.price)}"
            val origin = item.findViewById<TextView>(R.id.plan_origin)
            // The original price appears struck through only when it is above the current price.
            // Otherwise the view is hidden.
            if (plan.originPrice > plan.price) {
                origin.text = "原价¥${"%.0f".format(plan.originPrice)}"
                origin.paintFlags = origin.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                origin.visibility = View.VISIBLE
            } else {
                origin.visibility = View.GONE
            }
            val foot = item.findViewById<TextView>(R.id.plan_foot)
            // 每日折算
            foot.text = plan.dailyTip.ifBlank {
                if (plan.days > 0) "每天仅需${"%.2f".format(plan.price / plan.days)}元" else ""
            }
            item.findViewById<TextView>(R.id.plan_badge).visibility =
                if (plan.recommend) View.VISIBLE else View.GONE
            item.background = requireContext().getDrawable(
                if (isSelected) R.drawable.jisu_plan_selected else R.drawable.jisu_plan_off,
            )
            foot.setBackgroundResource(
                if (isSelected) R.drawable.jisu_plan_foot_on else R.drawable.jisu_plan_foot_off,
            )
            foot.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (isSelected) android.R.color.white else R.color.jisu_text_secondary,
                ),
            )
            // Picking a plan redraws the plan cards and the price bar.
            item.setOnClickListener {
                selectedPlanId = plan.id
                renderPlans()
                refreshCheckoutBar()
            }
            JisuPress.bind(item, 1, 0.97f)
            container.addView(item)
        }
    }

    private suspend fun loadAll() {
        try {
            val session = JisuSession(requireContext().applicationContext)
            val api = JisuApi { session.token }
            // The lists are fetched one after the other. If the channels request fails, plans is
            // already replaced but nothing is re-rendered.
            plans = api.vipPlans()
            channels = api.payChannels()
            // Keeps the earlier selection if its id is still listed. Otherwise it falls to the
            // first recommended plan, then the first plan, then null.
            selectedPlanId = selectedPlanId?.takeIf { id -> id.isNotBlank() && plans.any { it.id == id } }
                ?: plans.firstOrNull { it.recommend }?.id
                ?: plans.firstOrNull()?.id
            // Same rule for channels, without the recommended step.
            selectedChannelId = selectedChannelId?.takeIf { id -> id.isNotBlank() && channels.any { it.id == id } }
                ?: channels.firstOrNull()?.id
            renderPlans()
            renderChannels()
            refreshCheckoutBar()
        } catch (e: Exception) {
            // A 401 also ends the session. The error toast is shown in every case.
            handleAuth(e)
            Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun createAndPay(planId: String, channelId: String) {
        try {
            val session = JisuSession(requireContext().applicationContext)
            val api = JisuApi { session.token }
            val order = api.post(
                "/vip/order_create.php",
                JSONObject().put("planId", planId)
                    .put("vipType", "vip")
                    .put("payChannel", channelId),
                true,
            )
            // A blank orderId leaves nothing to persist or poll, but the payment page can still
            // open.
            val orderId = order.optString("orderId")
            // 持久化待确认订单，供 onResume 时轮询
            if (orderId.isNotBlank()) {
                requireContext().applicationContext
                    .getSharedPreferences("jisu_session", android.content.Context.MODE_PRIVATE)
                    .edit().putString("pending_order_id", orderId).apply()
            }
            val payMode = order.optString("payMode")
            // When the response has no needClientPay key, it defaults to true for payMode "epay".
            val needClient = order.optBoolean("needClientPay", payMode == "epay")
            val urlScheme = order.optString("urlScheme")
            // Falls back to "qrcode" when payUrl is empty.
            val payUrl = order.optString("payUrl")
                .takeIf { it.isNotBlank() } ?: order.optString("qrcode")
            // With nothing to open, the order is treated as created, and a short six-round poll
            // waits 12.5 s in total.
            if (!needClient && urlScheme.isBlank() && payUrl.isBlank()) {
                Toast.makeText(requireContext(), "订单已创建", Toast.LENGTH_SHORT).show()
                if (orderId.isNotBlank()) {
                    pollOrder(6, orderId)
                }
                return
            }
            // 优先 urlScheme，其次 payUrl，最后 qrcode
            val finalUrl = urlScheme.takeIf { it.isNotBlank() } ?: payUrl
            // Can still be blank when needClient is true but the server returned no link.
            if (finalUrl.isNullOrBlank()) {
                Toast.makeText(requireContext(), "未获取到支付链接，请稍后重试", Toast.LENGTH_LONG).show()
                return
            }
            // startActivity throws when no app can handle the URI. runCatching turns that into
            // false.
            val scheduled = runCatching {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                startActivity(intent)
                true
            }.getOrDefault(false)
            if (!scheduled) {
                Toast.makeText(requireContext(), "无法打开支付页，请稍后重试", Toast.LENGTH_LONG).show()
                return
            }
            if (orderId.isNotBlank()) {
                // Without an order id, no confirmation dialog is shown. The two callbacks poll for
                // 8 or 24 rounds.
                JisuPress.alert(
                    requireContext(),
                    "请完成支付",
                    "已打开收银台。支付成功后点「已支付」，即可刷新会员状态。",
                    "已支付",
                    "稍后查询",
                    "订单号 $orderId",
                    R.drawable.jisu_ic_vip,
                    false,
                    { pollOrder(8, orderId) },
                    { pollOrder(24, orderId) },
                )
            }
        } catch (e: Exception) {
            handleAuth(e)
            // Reports the failure in a separate coroutine so the toast below is not delayed.
            // Errors from logging are ignored.
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching {
                    val session = JisuSession(requireContext().applicationContext)
                    val api = JisuApi { session.token }
                    api.clientLog(e.message ?: "order_fail", tag = "pay", code = "ORDER_FAIL")
                }
            }
            Toast.makeText(requireContext(), e.message ?: "下单失败", Toast.LENGTH_LONG).show()
        }
    }

    private fun handleAuth(e: Exception) {
        // Only API errors with code 401 count. If the host activity is not a JisuMainActivity,
        // nothing happens.
        if (e is JisuApiException && e.code == 401) {
            (activity as? JisuMainActivity)?.onSessionExpired()
        }
    }

    companion object {
        /**
         * Builds a new formatter on each call and uses the device's default time zone, e.g.
         * "2024-01-31 08:00".
         */
        private fun formatExpire(ts: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(Date(ts))
    }
}
