/*
 * Shows one referred user's detail, using the "user_id" extra to GET /agent/user_detail.php inside
 * lifecycleScope. The "user" object fills the title and summary. The "orders" and "rewards" arrays
 * are drawn into two LinearLayouts by fillOrders and fillRewards, which both inflate the same row
 * layout and fall back to emptyRow when their array is empty. A blank id closes the screen before
 * any request is made. A 401 closes the screen with a toast, and any other error replaces the
 * title and summary.
 */
package com.github.kr328.clash.jisu.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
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

/**
 * 单个推广用户详情：消费 + 奖励明细
 */
class AgentUserDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jisu_agent_user_detail)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // orEmpty turns a missing extra into "", so the single blank check covers both the absent
        // and the empty case.
        val userId = intent.getStringExtra("user_id").orEmpty()
        if (userId.isBlank()) {
            Toast.makeText(this, "缺少用户", Toast.LENGTH_SHORT).show()
            finish()
            // return is required because finish() does not stop onCreate, so without it the views
            // would be bound and the request sent anyway.
            return
        }

        val titleView = findViewById<TextView>(R.id.detail_user_title)
        val summaryView = findViewById<TextView>(R.id.detail_user_summary)
        val ordersBox = findViewById<LinearLayout>(R.id.orders_container)
        val rewardsBox = findViewById<LinearLayout>(R.id.rewards_container)

        titleView.text = "加载中…"
        summaryView.text = ""

        lifecycleScope.launch {
            try {
                val session = JisuSession(applicationContext)
                val api = JisuApi { session.token }
                // Form-encodes the id for the query string; e.g. "a b&c" becomes "a+b%26c", so it
                // cannot add extra parameters.
                val enc = URLEncoder.encode(userId, "UTF-8")
                val res = api.request("GET", "/agent/user_detail.php?userId=$enc")
                // A missing user becomes an empty object, so the lookups below fall back to
                // defaults; the title then reads "ID  · 一级".
                val user = res.optJSONObject("user") ?: JSONObject()
                val level = user.optInt("level", 1)
                val disp = user.optString("email").ifBlank {
                    user.optString("nickname").ifBlank { "ID ${user.optString("userId")}" }
                }
                titleView.text = "$disp · ${if (level == 1) "一级" else "二级"}"

                summaryView.text = buildString {
                    append("用户码 ${user.optString("userId")}\n")
                    append("消费合计 ¥${String.format("%.2f", user.optDouble("orderAmount"))}")
                    append("（${user.optInt("orderCount")} 笔）\n")
                    append("奖励合计 ${String.format("%.2f", user.optDouble("rewardPoints"))} 积分")
                    val vip = user.optString("vipType")
                    if (vip.isNotBlank() && vip != "none" && vip != "null") {
                        append("\n会员 $vip")
                    }
                }

                // Both lists are filled only after the header succeeds. On failure the catch block
                // leaves both boxes untouched.
                fillOrders(ordersBox, res.optJSONArray("orders"))
                fillRewards(rewardsBox, res.optJSONArray("rewards"))
            } catch (e: Exception) {
                if (e is JisuApiException && e.code == 401) {
                    Toast.makeText(this@AgentUserDetailActivity, "登录已过期", Toast.LENGTH_SHORT).show()
                    finish()
                    return@launch
                }
                titleView.text = "加载失败"
                summaryView.text = e.message ?: "请稍后重试"
            }
        }
    }

    private fun fillOrders(box: LinearLayout, arr: org.json.JSONArray?) {
        // Clearing first means calling the method again replaces the rows rather than appending to
        // them.
        box.removeAllViews()
        val inflater = LayoutInflater.from(this)
        if (arr == null || arr.length() == 0) {
            box.addView(emptyRow("暂无套餐消费记录"))
            return
        }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val row = inflater.inflate(R.layout.item_jisu_agent_detail_row, box, false)
            // Title falls back from planName to vipType, then to 会员套餐.
            val plan = o.optString("planName").ifBlank { o.optString("vipType").ifBlank { "会员套餐" } }
            row.findViewById<TextView>(R.id.row_title).text = plan
            row.findViewById<TextView>(R.id.row_amount).text =
                "¥${String.format("%.2f", o.optDouble("amount"))}"
            val meta = StringBuilder()
                .append("订单号 ${o.optString("orderNo")}")
            // The pay channel and creation time are each added only when present, with the time on
            // its own line.
            val ch = o.optString("payChannel")
            if (ch.isNotBlank()) meta.append(" · $ch")
            val planTime = o.optString("createdAt")
            if (planTime.isNotBlank()) meta.append("\n$planTime")
            row.findViewById<TextView>(R.id.row_meta).text = meta.toString()
            box.addView(row)
        }
    }

    private fun fillRewards(box: LinearLayout, arr: org.json.JSONArray?) {
        box.removeAllViews()
        val inflater = LayoutInflater.from(this)
        if (arr == null || arr.length() == 0) {
            box.addView(emptyRow("暂无奖励明细"))
            return
        }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val row = inflater.inflate(R.layout.item_jisu_agent_detail_row, box, false)
            row.findViewById<TextView>(R.id.row_title).text =
                o.optString("title").ifBlank { "奖励" }
            // Shown with a leading plus sign; e.g. 3.5 becomes "+3.50".
            val pts = o.optDouble("points")
            row.findViewById<TextView>(R.id.row_amount).text =
                "+${String.format("%.2f", pts)}"
            val meta = StringBuilder()
            val type = o.optString("type")
            // Register rewards show only a label. Every other type shows the linked order amount,
            // the rate if it is positive and the order number if there is one.
            if (type == "register") {
                meta.append("注册奖励")
            } else {
                meta.append("关联消费 ¥${String.format("%.2f", o.optDouble("orderAmount"))}")
                // optDouble returns NaN for a missing key, and NaN > 0 is false, so no rate is
                // shown; 10.0 shows "比例 10.0%".
                val rate = o.optDouble("rate")
                if (rate > 0) meta.append(" · 比例 ${String.format("%.1f", rate)}%")
                val orderNo = o.optString("orderNo")
                if (orderNo.isNotBlank()) meta.append("\n订单 $orderNo")
            }
            // The timestamp is appended for every reward type, after the type-specific lines.
            val t = o.optString("createdAt")
            if (t.isNotBlank()) meta.append("\n$t")
            row.findViewById<TextView>(R.id.row_meta).text = meta.toString()
            box.addView(row)
        }
    }

    fun emptyRow(text: String) = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        setPadding(8, 16, 8, 8)
        this.text = text
        setTextColor(getColor(R.color.jisu_text_primary))
        textSize = 13f
    }
}
