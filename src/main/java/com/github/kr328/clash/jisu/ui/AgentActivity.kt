/*
 * Shows the user's agent status, promotion code and earnings summary, and lets an agent submit a
 * point withdrawal. onCreate wires the buttons and then calls load. load fills the promo code and
 * share link from the user JSON cached in the "jisu_session" preferences, and queries
 * /agent/info.php only when that cached user is flagged as an agent. The fields availablePoints,
 * minWithdraw and feeRate are written by load and read by the withdrawal dialog, so the dialog
 * shows the defaults (0, 10, 1%) until a load succeeds. A successful withdrawal calls load again
 * to refresh them.
 */
package com.github.kr328.clash.jisu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

class AgentActivity : AppCompatActivity() {
    /**
     * Written by load from the server's "points" and read by the withdrawal dialog's balance tip;
     * stays 0 until the info request succeeds.
     */
    var availablePoints: Double = 0.0
    /**
     * Smallest point amount the submit button accepts; replaced by settings.min_withdraw after a
     * successful load.
     */
    var minWithdraw: Double = 10.0
    /**
     * Fee as a percentage, so 1.0 means 1 percent; replaced by settings.withdraw_fee_rate after a
     * successful load.
     */
    var feeRate: Double = 1.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jisu_agent)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Opens the agent portal in AgentWebActivity. After a successful load this listener is
        // replaced by one that copies the portal address instead.
        findViewById<TextView>(R.id.btn_open_pc).setOnClickListener {
            startActivity(
                Intent(this, AgentWebActivity::class.java).apply {
                    putExtra("title", "代理后台")
                    putExtra("url", "https://portal.example/agent/")
                },
            )
        }
        findViewById<TextView>(R.id.btn_withdraw).setOnClickListener {
            // A new dialog view is inflated on each tap, so input from an earlier dialog is not
            // kept.
            val dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_jisu_withdraw, null, false)
            val pointsInput = dlgView.findViewById<EditText>(R.id.wd_points)
            val addrInput = dlgView.findViewById<EditText>(R.id.wd_address)
            val feeTip = dlgView.findViewById<TextView>(R.id.wd_fee_tip)
            val balanceTip = dlgView.findViewById<TextView>(R.id.wd_balance_tip)
            val preview = dlgView.findViewById<TextView>(R.id.wd_preview)
            // The tips read the fields once, when the dialog opens, so they do not change if load
            // finishes while the dialog is showing.
            balanceTip.text =
                "可用 ${String.format("%.2f", availablePoints)} 积分 · 最低 ${String.format("%.0f", minWithdraw)}"
            feeTip.text = "提现将扣除手续费 ${String.format("%.1f", feeRate)}%（后台可配置，默认 1%）"
            pointsInput.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {}

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Empty or unparseable input counts as 0 and hides the preview.
                        val pts = pointsInput.text.toString().toDoubleOrNull() ?: 0.0
                        if (pts <= 0) {
                            preview.visibility = View.GONE
                            return
                        }
                        // Fee is feeRate percent of the points, rounded to two decimals
                        val fee = Math.rint(pts * feeRate) / 100.0
                        // Continuing the example, 123.45 - 1.85 = 121.60 after rounding to cents.
                        val actual = Math.rint((pts - fee) * 100) / 100.0
                        preview.visibility = View.VISIBLE
                        preview.text =
                            "手续费约 ${String.format("%.2f", fee)} · 预计到账 ${String.format("%.2f", actual)}"
                    }
                },
            )
            val dialog = JisuPress.show(this, dlgView, true)
            dlgView.findViewById<TextView>(R.id.wd_cancel).setOnClickListener { dialog.dismiss() }
            dlgView.findViewById<TextView>(R.id.wd_submit).setOnClickListener {
                // Empty input parses as 0, so it fails the minimum check below. The address must
                // be at least 4 characters after trimming.
                val pts = pointsInput.text.toString().toDoubleOrNull() ?: 0.0
                val address = addrInput.text.toString().trim()
                if (pts < minWithdraw) {
                    Toast.makeText(this, "最低提现 ${String.format("%.0f", minWithdraw)} 积分", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                if (address.length < 4) {
                    Toast.makeText(this, "请填写完整收款地址", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The request runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed.
                lifecycleScope.launch {
                    try {
                        val session = JisuSession(applicationContext)
                        // The token is read through the lambda each time the API needs it, not
                        // captured once.
                        val api = JisuApi { session.token }
                        val resp =
                            api.post(
                                "/agent/withdrawals.php",
                                JSONObject().put("points", pts).put("address", address).put("method", "address"),
                                true,
                            )
                        // The toast shows the server's fee and amount rather than the local
                        // preview; optDouble yields NaN for a missing key.
                        val fee = resp.optDouble("feePoints")
                        val actual = resp.optDouble("actualAmount")
                        Toast.makeText(
                            this@AgentActivity,
                            "已提交：扣手续费 ${String.format("%.2f", fee)}，预计到账 ${String.format("%.2f", actual)}",
                            Toast.LENGTH_LONG,
                        ).show()
                        dialog.dismiss()
                        // On success the dialog closes and load refreshes the points. On failure
                        // the dialog stays open, so the user can retry.
                        load()
                    } catch (e: Exception) {
                        Toast.makeText(this@AgentActivity, e.message ?: "提交失败", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        findViewById<TextView>(R.id.btn_team).setOnClickListener {
            startActivity(Intent(this, AgentTeamActivity::class.java))
        }
        JisuPress.bind(findViewById(R.id.btn_withdraw), 2)
        JisuPress.bind(findViewById(R.id.btn_team), 2)
        JisuPress.bind(findViewById(R.id.btn_open_pc), 1)
        // The first load runs after all listeners are set. load later replaces the btn_open_pc
        // listener when agent info arrives.
        load()
    }

    /**
     * Re-runnable: each call looks up the views again and re-registers the copy listener. Its
     * result also sets the fields the withdrawal dialog reads.
     */
    fun load() {
        val statusView = findViewById<TextView>(R.id.agent_status)
        val summaryView = findViewById<TextView>(R.id.agent_summary)
        val promoView = findViewById<TextView>(R.id.promo_code)
        val shareView = findViewById<TextView>(R.id.share_url)
        val btnCopy = findViewById<TextView>(R.id.btn_copy_promo)
        val btnWithdraw = findViewById<TextView>(R.id.btn_withdraw)
        val btnTeam = findViewById<TextView>(R.id.btn_team)

        // bindCode, else inviteCode, else userId from the cached user
        fun effectiveBindCode(user: JSONObject?): String {
            // A blank bindCode falls through to inviteCode, and then to userId.
            val bind = user?.optString("bindCode")?.takeIf { it.isNotBlank() }
            if (!bind.isNullOrBlank()) return bind
            return user?.optString("inviteCode")?.takeIf { it.isNotBlank() }
                ?: user?.optString("userId")
                ?: ""
        }

        lifecycleScope.launch {
            val prefs = applicationContext.getSharedPreferences("jisu_session", MODE_PRIVATE)
            // A missing or malformed cached JSON is treated as no user, which yields an empty code
            // and the non-agent view.
            val cachedUser = prefs.getString("user_json", null)?.let { json ->
                runCatching { JSONObject(json) }.getOrNull()
            }
            val localCode = effectiveBindCode(cachedUser)
            promoView.text = localCode.ifBlank { "—" }
            shareView.text = if (localCode.isNotBlank()) {
                // The code is URL-encoded, and the same link is shown under both the registration
                // and landing labels.
                val reg = "https://portal.example/invite/?code=" + URLEncoder.encode(localCode, "UTF-8")
                "注册分享：$reg\n邀请落地：$reg"
            } else {
                "暂无推广码"
            }
            // Copies whatever promoView shows when tapped: the local code, the server's promo code
            // after load, or "—" when there is none.
            btnCopy.setOnClickListener {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("推广码", promoView.text.toString()))
            }
            // The agent flag is accepted in several shapes: a boolean under either key, the string
            // "1", or the integer 1.
            val isAgent =
                cachedUser?.optBoolean("isAgent") == true ||
                    cachedUser?.optBoolean("is_agent") == true ||
                    cachedUser?.optString("isAgent") == "1" ||
                    cachedUser?.optInt("is_agent") == 1
            // Non-agents never reach the server, and the withdraw and team buttons are hidden.
            if (!isAgent) {
                statusView.text = "尚未开通代理"
                summaryView.text = "你仍可分享推广码邀请注册。成为代理后可查看积分、团队与提现。"
                btnWithdraw.visibility = View.GONE
                btnTeam.visibility = View.GONE
                return@launch
            }
            try {
                val session = JisuSession(applicationContext)
                val api = JisuApi { session.token }
                val resp = api.request("GET", "/agent/info.php")
                statusView.text = "代理已开通"
                // The server's promo code takes precedence; if it is blank, the locally derived
                // code is shown again.
                promoView.text = resp.optString("promoCode").ifBlank { localCode }
                // Falls back to registerUrl when shareUrl is blank.
                shareView.text = resp.optString("shareUrl").ifBlank { resp.optString("registerUrl") }
                availablePoints = resp.optDouble("points")
                val settings = resp.optJSONObject("settings")
                // The 10.0 and 1.0 defaults apply only when the settings object itself is absent.
                minWithdraw = settings?.optDouble("min_withdraw") ?: 10.0
                feeRate = settings?.optDouble("withdraw_fee_rate") ?: 1.0
                summaryView.text =
                    buildString {
                        append("可提现积分：${String.format("%.2f", availablePoints)}\n")
                        append("累计积分：${String.format("%.2f", resp.optDouble("pointsTotal"))}\n")
                        append("一级返利：${resp.optDouble("level1Rate")}% · 二级：${resp.optDouble("level2Rate")}%\n")
                        append("提现手续费：${String.format("%.1f", feeRate)}%\n")
                        append("团队：${resp.optInt("teamCount")} 人（L1 ${resp.optInt("teamL1")} / L2 ${resp.optInt("teamL2")}）\n")
                        append(
                            "团队成交：${resp.optInt("teamOrderCount")} 单 / ¥${String.format("%.2f", resp.optDouble("teamOrderAmount"))}",
                        )
                    }
                btnWithdraw.visibility = View.VISIBLE
                btnTeam.visibility = View.VISIBLE
                // For agents, the button now copies the server's agentUrl, or the default portal
                // address if that is blank, instead of opening the web view.
                findViewById<TextView>(R.id.btn_open_pc).setOnClickListener {
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(
                            ClipData.newPlainText(
                                "代理后台地址",
                                resp.optString("agentUrl").ifBlank { "https://portal.example/agent/" },
                            ),
                        )
                }
            } catch (e: Exception) {
                // A 401 is treated as an expired login and closes the activity. Any other error
                // shows its message and hides the agent-only buttons.
                if (e is JisuApiException && e.code == 401) {
                    Toast.makeText(this@AgentActivity, "登录已过期", Toast.LENGTH_SHORT).show()
                    finish()
                    return@launch
                }
                statusView.text = "代理信息加载失败"
                summaryView.text = e.message ?: "请稍后重试或打开网页后台"
                btnWithdraw.visibility = View.GONE
                btnTeam.visibility = View.GONE
            }
        }
    }
}
