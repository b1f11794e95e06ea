/*
 * Shows the line nodes fetched through JisuApi in a list, filtered by tier tabs, and saves the
 * chosen node into the "jisu_session" shared preferences. onCreate wires the tabs and the refresh
 * button, then starts a load without probing. load can trigger a latency probe, fetches the list,
 * puts recommended nodes first and passes it to applyFilter, which sends the visible subset to
 * LineAdapter. Tapping a row calls selectNode, which refreshes the cached user info and checks VIP
 * and free-time status against the node tier. It then either opens a JisuPress.confirm prompt that
 * finishes with a result code and a pending tab id, or stores the node and finishes with
 * RESULT_OK.
 */
package com.github.kr328.clash.jisu.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.LineNode
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.launch
import org.json.JSONObject

class LineSelectActivity : AppCompatActivity() {
    /**
     * Holds "all", "free" or "vip"; applyFilter treats any value other than "free" or "vip" as
     * "all".
     */
    private var filter = "all"
    /**
     * Full sorted list from the last successful load. Switching tabs only re-filters this list, so
     * no new request is made.
     */
    private var allNodes = listOf<LineNode>()
    /**
     * True only while a probing load runs; the refresh button checks it so that probes do not
     * overlap.
     */
    private var probing = false

    private lateinit var lineAdapter: LineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jisu_line_select)

        // The adapter gets the node id saved by an earlier selectNode, read once here. The radio
        // mark follows that id and does not move while this activity stays open.
        lineAdapter = LineAdapter(
            applicationContext.getSharedPreferences("jisu_session", MODE_PRIVATE).getString("node_id", null),
            ::selectNode
        )
        findViewById<RecyclerView>(R.id.line_list).apply {
            layoutManager = LinearLayoutManager(this@LineSelectActivity)
            adapter = lineAdapter
        }

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            if (!probing) load(probe = true)
        }
        // 筛选Tab：点击文字或点击装饰下滑线区域均生效（外层wrap占满下方命中区）
        val tFilterAll = findViewById<TextView>(R.id.filter_all)
        val tFilterFree = findViewById<TextView>(R.id.filter_free)
        val tFilterVip = findViewById<TextView>(R.id.filter_vip)
        val uAll = findViewById<View>(R.id.underline_all)
        val uFree = findViewById<View>(R.id.underline_free)
        val uVip = findViewById<View>(R.id.underline_vip)
        // Local function that captures the tab views. Only the tab matching value gets the brand
        // colour and a visible underline, and the list is re-filtered right away.
        fun setFilter(value: String) {
            filter = value
            val brand = ContextCompat.getColor(this, R.color.jisu_brand)
            val sec = ContextCompat.getColor(this, R.color.jisu_text_secondary)
            tFilterAll.setTextColor(if (filter == "all") brand else sec)
            tFilterFree.setTextColor(if (filter == "free") brand else sec)
            tFilterVip.setTextColor(if (filter == "vip") brand else sec)
            uAll.visibility = if (filter == "all") View.VISIBLE else View.INVISIBLE
            uFree.visibility = if (filter == "free") View.VISIBLE else View.INVISIBLE
            uVip.visibility = if (filter == "vip") View.VISIBLE else View.INVISIBLE
            applyFilter()
        }
        findViewById<View>(R.id.filter_all_wrap).setOnClickListener { setFilter("all") }
        findViewById<View>(R.id.filter_free_wrap).setOnClickListener { setFilter("free") }
        findViewById<View>(R.id.filter_vip_wrap).setOnClickListener { setFilter("vip") }
        // 直接给文字本身也接监听
        tFilterAll.setOnClickListener { setFilter("all") }
        tFilterFree.setOnClickListener { setFilter("free") }
        tFilterVip.setOnClickListener { setFilter("vip") }
        // probing is still false here, so the first list loads without a latency probe.
        if (!probing) load(probe = false)
    }

    private fun applyFilter() {
        // Tiers are compared ignoring case, and the vip tab also takes svip. For tiers "FREE",
        // "vip" and "SVIP", the free tab shows 1 node and the vip tab shows 2. Nodes with any
        // other tier appear only under "all".
        val list = when (filter) {
            "free" -> allNodes.filter { it.tier.equals("free", true) }
            "vip" -> allNodes.filter { it.tier.equals("vip", true) || it.tier.equals("svip", true) }
            else -> allNodes
        }
        lineAdapter.submit(list)
        // The empty text also shows before the first load completes and after a failed load,
        // because allNodes is still empty then.
        findViewById<TextView>(R.id.empty_text).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun load(probe: Boolean) {
        lifecycleScope.launch {
            // Only a probing load sets this flag, and only its finally clears it, so the refresh
            // button is ignored until that load finishes or fails.
            probing = probe
            try {
                if (probe) {
                    Toast.makeText(this@LineSelectActivity, "正在测速…", Toast.LENGTH_SHORT).show()
                    // 测速失败不影响后续加载线路列表
                    runCatching {
                        val session = JisuSession(applicationContext)
                        // The probe result is discarded. Only the list fetched afterwards shows
                        // any effect the probe had on the server side.
                        JisuApi { session.token }.probeLatency()
                    }
                }
                val session = JisuSession(applicationContext)
                val nodes = JisuApi { session.token }.fetchLineList()
                // Boolean sorts true above false, so recommended nodes come first. The sort is
                // stable, so server order is kept within each group.
                allNodes = nodes.sortedByDescending { it.recommended }
                applyFilter()
                if (probe) Toast.makeText(this@LineSelectActivity, "测速完成", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // On failure allNodes and the shown list stay as they were; only a toast reports
                // the error.
                Toast.makeText(this@LineSelectActivity, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            } finally {
                if (probe) probing = false
            }
        }
    }

    private fun selectNode(node: LineNode) {
        lifecycleScope.launch {
            // 切线路/切节点前先刷新用户信息，确保VIP/免费到期状态是最新的；刷新失败时沿用本地缓存
            runCatching {
                val session = JisuSession(applicationContext)
                val ui = JisuApi { session.token }.userInfo()
                val sessionPrefs = applicationContext.getSharedPreferences("jisu_session", MODE_PRIVATE)
                // The stored token is replaced only by a non-blank one from the response,
                // otherwise the old non-blank token is kept. If both are blank, putString gets
                // null, which removes the key.
                sessionPrefs.edit()
                    .putString("user_json", ui.toString())
                    .putString("token", ui.optString("token").ifBlank { sessionPrefs.getString("token", null)?.takeIf { it.isNotBlank() } })
                    .apply()
            }
            // Read after the refresh attempt, so it holds the fresh user JSON or, if the refresh
            // failed, the older cached one.
            val prefs = applicationContext.getSharedPreferences("jisu_session", MODE_PRIVATE)
            val user = prefs.getString("user_json", null)?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            // A missing or unparsable user_json makes both isVip and isFreeTime false.
            val isVip = user?.optBoolean("isVipValid") == true
            // Free time counts if the server flag is set or freeExpireAt, in epoch milliseconds,
            // is still ahead. For example, freeExpireAt = now + 60000 counts as valid for one more
            // minute.
            val isFreeTime = user?.optBoolean("isFreeValid") == true
                || (user?.optLong("freeExpireAt") ?: 0L) > System.currentTimeMillis()
            val needVip = node.tier.equals("vip", true) || node.tier.equals("svip", true)

            // VIP线路非VIP → 去开通VIP
            if (needVip && !isVip) {
                JisuPress.confirm(
                    this@LineSelectActivity,
                    "开通会员解锁线路",
                    "该线路为会员专属，开通后即可连接加速节点。",
                    "去开通",
                    "取消",
                    iconRes = R.drawable.jisu_ic_vip,
                    onLeft = { JisuMainActivity.pendingTabId = R.id.nav_vip; setResult(1); window.decorView.post { finish() } }
                )
                return@launch
            }
            // 免费线路需免费时长
            if (!needVip && !isVip && !isFreeTime) {
                JisuPress.confirm(
                    this@LineSelectActivity,
                    "需要免费时长",
                    "免费线路需使用免费时长。绑定好友后双方各得 60 分钟，时长开始后不可暂停，过期作废。绑定满 18 人可成为长期会员。",
                    "去邀请",
                    "去开通会员",
                    secondary = "也可开通会员使用全部线路",
                    iconRes = R.drawable.jisu_ic_gift,
                    onLeft = { JisuMainActivity.pendingTabId = R.id.nav_invite; setResult(2); window.decorView.post { finish() } },
                    onRight = { JisuMainActivity.pendingTabId = R.id.nav_vip; setResult(1); window.decorView.post { finish() } }
                )
                return@launch
            }
            // 有免费时长或VIP → 线路可选时才保存
            if (!node.canSelect) {
                // 不可选：按线路等级给出对应提示
                if (needVip) {
                    JisuPress.confirm(this@LineSelectActivity, "开通会员解锁线路", "该线路为会员专属，开通后即可连接加速节点。",
                        "去开通", "取消", iconRes = R.drawable.jisu_ic_vip,
                        onLeft = { JisuMainActivity.pendingTabId = R.id.nav_vip; setResult(1); window.decorView.post { finish() } })
                } else {
                    JisuPress.confirm(this@LineSelectActivity, "需要免费时长", "免费线路需使用免费时长。绑定好友后双方各得 60 分钟，时长开始后不可暂停，过期作废。绑定满 18 人可成为长期会员。",
                        "去邀请", "去开通会员", secondary = "也可开通会员使用全部线路",
                        iconRes = R.drawable.jisu_ic_gift,
                        onLeft = { JisuMainActivity.pendingTabId = R.id.nav_invite; setResult(2); window.decorView.post { finish() } },
                        onRight = { JisuMainActivity.pendingTabId = R.id.nav_vip; setResult(1); window.decorView.post { finish() } })
                }
                return@launch
            }
            // node_id, node_name and node_tier are written in three separate edits, each applied
            // on its own.
            prefs.edit().putString("node_id", node.id).apply()
            prefs.edit().putString("node_name", node.name).apply()
            prefs.edit().putString("node_tier", node.tier).apply()
            // RESULT_OK is returned only after all three keys are written.
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * selectedId stays fixed for the adapter's lifetime; submit replaces only the rows.
     */
    private class LineAdapter(
        private val selectedId: String?,
        private val onClick: (LineNode) -> Unit
    ) : RecyclerView.Adapter<LineAdapter.VH>() {
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.node_name)
            val meta: TextView = view.findViewById(R.id.node_meta)
            val badgeTier: TextView = view.findViewById(R.id.badge_tier)
            val badgeRec: TextView = view.findViewById(R.id.badge_rec)
            val radio: View = view.findViewById(R.id.radio)
        }

        private var items: List<LineNode> = emptyList()

        fun submit(list: List<LineNode>) {
            items = list
            // Every row is rebound, since the filter can change the list entirely.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_jisu_line, parent, false)
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val node = items[position]
            holder.name.text = node.name
            // The health part appears only when onlineCount is positive. If totalNodes is 0,
            // online doubles as the total: online 2, total 0 gives "健康2/2", and online 3, total 5
            // gives "健康3/5".
            val health = if (node.onlineCount > 0) {
                " · 健康${node.onlineCount}/${if (node.totalNodes > 0) node.totalNodes else node.onlineCount}"
            } else ""
            holder.meta.text = "${node.hostType}${health} · 负荷${node.currentLoad}人 · 速率${node.rate}"
            holder.badgeTier.text = node.tier.uppercase()
            holder.badgeRec.visibility = if (node.recommended) View.VISIBLE else View.GONE
            holder.radio.setBackgroundResource(
                if (node.id == selectedId) R.drawable.jisu_radio_on else R.drawable.jisu_radio_off
            )
            // The listener is set again on each bind, so a recycled holder reports the node now at
            // its position.
            holder.itemView.setOnClickListener { onClick(node) }
        }
    }
}
