/*
 * Loads the signed-in agent's team from /agent/team.php inside lifecycleScope and fills
 * team_container. It first writes a summary line with level-1 and level-2 counts, spend and reward
 * points. It then adds one inflated row per user, inserting a section header each time the level
 * changes from the previous row. Tapping a row opens AgentUserDetailActivity with that row's
 * userId as the "user_id" extra. A JisuApiException with code 401 shows a toast and closes the
 * screen, while any other exception shows its message.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent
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

/**
 * My Agents — 一级/二级用户列表
 */
class AgentTeamActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jisu_agent_team)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val container = findViewById<LinearLayout>(R.id.team_container)
        val summaryView = findViewById<TextView>(R.id.team_summary)
        // Start from an empty container so that only the views added below appear, either a hint
        // or headers and rows.
        container.removeAllViews()
        summaryView.text = "加载中…"

        lifecycleScope.launch {
            try {
                val session = JisuSession(applicationContext)
                // The token is passed as a lambda over session rather than as a fixed string.
                val api = JisuApi { session.token }
                val res = api.request("GET", "/agent/team.php")
                val list = res.optJSONArray("list")
                val summary = res.optJSONObject("summary")

                // A missing summary object gives 0 for every figure; e.g. l1=3, l2=5,
                // orderAmount=12.5 shows "一级 3 人 · 二级 5 人 · 消费 ¥12.50 · …".
                summaryView.text = buildString {
                    append("一级 ${summary?.optInt("l1") ?: 0} 人 · 二级 ${summary?.optInt("l2") ?: 0} 人")
                    append(" · 消费 ¥${String.format("%.2f", summary?.optDouble("orderAmount") ?: 0.0)}")
                    append(" · 奖励 ${String.format("%.2f", summary?.optDouble("rewardPoints") ?: 0.0)} 积分")
                }

                // A missing or empty list still keeps the summary text above and adds a single
                // hint instead of rows.
                if (list == null || list.length() == 0) {
                    container.addView(emptyHint("暂无推广用户，分享推广码发展团队"))
                    return@launch
                }

                val inflater = LayoutInflater.from(this@AgentTeamActivity)
                // -1 matches no level, so the first user always gets a header. Headers appear only
                // on a change, so levels ordered 1,1,2,1 produce three headers.
                var lastLevel = -1
                for (i in 0 until list.length()) {
                    // Entries that are not JSON objects are skipped without a row.
                    val u = list.optJSONObject(i) ?: continue
                    // A missing level counts as 1, and any value other than 1 is labelled 二级
                    // below.
                    val level = u.optInt("level", 1)
                    if (level != lastLevel) {
                        lastLevel = level
                        container.addView(
                            sectionTitle(if (level == 1) "一级用户" else "二级用户")
                        )
                    }
                    // attachToRoot is false, so the row takes container's layout params but is
                    // added only at the end of the loop body.
                    val row = inflater.inflate(R.layout.item_jisu_agent_user, container, false)
                    // Falls back from email to nickname, then to "ID <userId>" when both are
                    // blank.
                    val display = u.optString("email").ifBlank {
                        u.optString("nickname").ifBlank { "ID ${u.optString("userId")}" }
                    }
                    row.findViewById<TextView>(R.id.user_title).text = display
                    row.findViewById<TextView>(R.id.user_level).text =
                        if (level == 1) "一级" else "二级"
                    val meta = StringBuilder()
                        .append("用户码 ${u.optString("userId")}")
                        .append("\n消费金额 ¥${String.format("%.2f", u.optDouble("orderAmount"))}")
                        .append("（${u.optInt("orderCount")} 笔）")
                        .append("\n奖励积分 ${String.format("%.2f", u.optDouble("rewardPoints"))}")
                    val vip = u.optString("vipType")
                    // Blank, "none" and the literal string "null" are all treated as having no
                    // membership, so no 会员 suffix is added.
                    if (vip.isNotBlank() && vip != "none" && vip != "null") {
                        meta.append(" · 会员 $vip")
                    }
                    row.findViewById<TextView>(R.id.user_meta).text = meta.toString()
                    // Read into a local so each row's click listener keeps its own id.
                    val userId = u.optString("userId")
                    row.setOnClickListener {
                        startActivity(
                            Intent(this@AgentTeamActivity, AgentUserDetailActivity::class.java)
                                .putExtra("user_id", userId)
                        )
                    }
                    container.addView(row)
                }
            } catch (e: Exception) {
                // An expired login closes the screen without writing any error text.
                if (e is JisuApiException && e.code == 401) {
                    Toast.makeText(this@AgentTeamActivity, "登录已过期", Toast.LENGTH_SHORT).show()
                    finish()
                    return@launch
                }
                // Other failures put the message in both the summary and a centered hint, and fall
                // back to 加载失败 when the message is null.
                summaryView.text = e.message ?: "加载失败"
                container.addView(emptyHint(e.message ?: "加载失败"))
            }
        }
    }

    private fun sectionTitle(title: String): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Converts 14dp to pixels; at density 2.0 this is 28px.
                topMargin = (14 * resources.displayMetrics.density).toInt()
            }
            text = title
            setTextColor(getColor(R.color.jisu_text_primary))
            textSize = 15f
            // Keeps the current typeface family and only switches its style to bold.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
    }

    private fun emptyHint(text: String): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (24 * resources.displayMetrics.density).toInt() }
            this.text = text
            setTextColor(getColor(R.color.jisu_text_secondary))
            textSize = 13f
            gravity = android.view.Gravity.CENTER
        }
    }
}
