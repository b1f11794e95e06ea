/*
 * Hosts the four-tab main screen, but only when a non-blank session token is stored; otherwise it
 * hands off to LoginActivity and finishes. Tab changes from clicks, intents and invite links all
 * go through the shared pendingTabId. switchTab or applyInviteIntent set it, and drainPendingTab
 * consumes it only once the activity is resumed and its state is not saved, reposting itself until
 * then. selectTab hides the current fragment and shows or adds the target by tag, while
 * selectTabUi restyles the tab bar. A background coroutine also asks the API for a newer version
 * and shows a dialog when one exists.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.github.kr328.clash.jisu.Jisu
import com.github.kr328.clash.jisu.JisuConfig
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.util.stopClashService
import com.github.metacubex.clash.meta.R

import kotlinx.coroutines.launch

class JisuMainActivity : AppCompatActivity() {

    /**
     * Cached fragment references. They are restored by tag after recreation, or created lazily by
     * the factories passed to selectTab; current is whichever one is visible.
     */
    var current: Fragment? = null
    var home: HomeFragment? = null
    var invite: InviteFragment? = null
    var vip: VipFragment? = null
    var mine: MineFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A blank stored token counts the same as a missing one.
        val token = applicationContext.getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
            .getString("token", null)?.takeIf { it.isNotBlank() }
        // Returning right after finish() keeps the layout from being inflated and the tabs from
        // being bound for a session that doesn't exist.
        if (token.isNullOrBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_jisu_main)

        // The tab id passed equals the container id, so clicks land in the tab_* branches of
        // drainPendingTab.
        bindTab(R.id.tab_home, R.drawable.jisu_ic_rocket, R.string.jisu_tab_home, R.id.tab_home)
        bindTab(R.id.tab_invite, R.drawable.jisu_ic_invite, R.string.jisu_tab_invite, R.id.tab_invite)
        bindTab(R.id.tab_vip, R.drawable.jisu_ic_vip, R.string.jisu_tab_vip, R.id.tab_vip)
        bindTab(R.id.tab_mine, R.drawable.jisu_ic_mine, R.string.jisu_tab_mine, R.id.tab_mine)

        // After recreation the FragmentManager restores the fragments itself, so adding them again
        // would create duplicates; they are looked up by tag instead.
        if (savedInstanceState != null) {
            home = supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeFragment
            invite = supportFragmentManager.findFragmentByTag(TAG_INVITE) as? InviteFragment
            vip = supportFragmentManager.findFragmentByTag(TAG_VIP) as? VipFragment
            mine = supportFragmentManager.findFragmentByTag(TAG_MINE) as? MineFragment
            // The visible fragment is the first one not hidden. If none qualifies, this falls back
            // to home, which may itself be null.
            current = listOfNotNull(home, invite, vip, mine).firstOrNull { !it.isHidden } ?: home
            selectTabUi(when (current) {
                is InviteFragment -> R.id.tab_invite
                is VipFragment -> R.id.tab_vip
                is MineFragment -> R.id.tab_mine
                else -> R.id.tab_home
            })
        } else {
            val homeFragment = HomeFragment()
            home = homeFragment
            // commitNow attaches home synchronously, so a later selectTab finds it by tag and its
            // identity check against current works.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, homeFragment, TAG_HOME)
                .commitNow()
            current = homeFragment
            selectTabUi(R.id.tab_home)
        }

        if (intent?.getBooleanExtra(EXTRA_OPEN_HOME, false) == true) {
            // onCreate runs before RESUMED, so this only queues the tab; drainPendingTab reposts
            // until the activity is resumed.
            switchTab(R.id.tab_home)
        }
        applyInviteIntent(intent)

        // Quiet update check: any failure is ignored.
        lifecycleScope.launch {
            val context = this@JisuMainActivity
            try {
                val session = JisuSession(context.applicationContext)
                // The token is supplied through a lambda, so the API reads session.token when it
                // needs it.
                val j = JisuApi { session.token }.appVersion(20020)
                if (j.optBoolean("hasUpdate")) {
                    val force = j.optBoolean("forceUpdate")
                    val latest = j.optString("latestVersionName")
                    // The direct APK link is preferred; a blank apkUrl falls back to downloadPage.
                    val url = j.optString("apkUrl").ifBlank { j.optString("downloadPage") }
                    // For a forced update the second button label is null and the boolean passed
                    // is false.
                    JisuPress.alert(
                        context,
                        "发现新版本 $latest",
                        j.optString("changelog").ifBlank { "建议更新到最新版本，体验更稳定。" },
                        "立即查看",
                        if (force) null else "稍后",
                        null,
                        R.drawable.jisu_ic_rocket,
                        !force,
                        {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        },
                    )
                }
            } catch (e: Throwable) {
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this delivery rather than
        // the launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_HOME, false)) {
            switchTab(R.id.tab_home)
        }
        applyInviteIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Applies any tab request that was queued while the activity was paused or had its state
        // saved.
        drainPendingTab()
    }

    fun applyInviteIntent(intent: Intent?) {
        val prefs = applicationContext.getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
        // A bind code found in the link's data is persisted as pending_bind_code, so it survives
        // until it is consumed elsewhere.
        val code = JisuConfig.inviteCodeFromUri(intent?.data)
        if (!code.isNullOrBlank()) {
            prefs.edit().putString("pending_bind_code", code).apply()
        }
        if (intent == null || !intent.getBooleanExtra("jisu_open_invite", false)) {
            // Without an explicit request, only open the invite tab when a bind code is pending.
            val pending = prefs.getString("pending_bind_code", null)?.takeIf { it.isNotBlank() }
            if (pending.isNullOrBlank()) return
        }
        // The invite tab is routed through the pending id, so it gets the same resumed and
        // state-saved guard as clicks.
        pendingTabId = R.id.tab_invite
        drainPendingTab()
    }

    fun onSessionExpired() {
        // Stops the proxy service and wipes every session preference, then writes back only the
        // two pending codes so they survive re-login. When a code is null, putString removes its
        // key, so it stays absent.
        Jisu.connect(this).context.stopClashService()
        val session = Jisu.session(this)
        val pendingInviteCode = session.pendingInviteCode
        val pendingBindCode = session.pendingBindCode
        val prefs = session.prefs
        prefs.edit().clear().apply()
        prefs.edit().putString("pending_invite_code", pendingInviteCode).apply()
        prefs.edit().putString("pending_bind_code", pendingBindCode).apply()
        val i = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from login cannot
        // return to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
        finish()
    }

    fun bindTab(containerId: Int, iconRes: Int, labelRes: Int, tabId: Int) {
        val v = findViewById<View>(containerId)
        v.findViewById<ImageView>(R.id.tab_icon).setImageResource(iconRes)
        v.findViewById<TextView>(R.id.tab_label).setText(labelRes)
        v.setOnClickListener { switchTab(tabId) }
        JisuPress.bind(v, 1, 1.0f)
    }

    fun switchTab(tabId: Int) {
        pendingTabId = tabId
        drainPendingTab()
    }

    fun drainPendingTab() {
        // A null value means no tab change is queued.
        val tabId = pendingTabId ?: return
        // Fragment transactions are skipped on a dying activity; this also ends any posted retry
        // loop.
        if (isFinishing || isDestroyed) return
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !supportFragmentManager.isStateSaved) {
            // The request is cleared before the transaction so a re-entrant drain does not repeat
            // it. Both nav_* and tab_* ids are accepted. An unknown id is simply dropped.
            pendingTabId = null
            when (tabId) {
                R.id.nav_home, R.id.tab_home -> {
                    selectTab(TAG_HOME) { home ?: HomeFragment().also { home = it } }
                    selectTabUi(R.id.tab_home)
                }
                R.id.nav_invite, R.id.tab_invite -> {
                    selectTab(TAG_INVITE) { invite ?: InviteFragment().also { invite = it } }
                    selectTabUi(R.id.tab_invite)
                }
                R.id.nav_vip, R.id.tab_vip -> {
                    selectTab(TAG_VIP) { vip ?: VipFragment().also { vip = it } }
                    selectTabUi(R.id.tab_vip)
                }
                R.id.nav_mine, R.id.tab_mine -> {
                    selectTab(TAG_MINE) { mine ?: MineFragment().also { mine = it } }
                    selectTabUi(R.id.tab_mine)
                }
            }
            return
        }
        // Not resumed yet or state already saved: try again later.
        window.decorView.post { drainPendingTab() }
    }

    fun selectTab(tag: String, factory: () -> Fragment) {
        // Looking up the tag first reuses a fragment the FragmentManager restored or already
        // holds; the factory only runs when there is none.
        val target = supportFragmentManager.findFragmentByTag(tag) ?: factory()
        // Selecting the already visible tab does nothing.
        if (target === current) return

        val transaction = supportFragmentManager.beginTransaction()
        current?.let { transaction.hide(it) }
        if (target.isAdded) transaction.show(target)
        else transaction.add(R.id.fragment_container, target, tag)
        try {
            // commitNow is not permitted once state is saved, so the asynchronous commit is used
            // then.
            if (supportFragmentManager.isStateSaved) {
                transaction.commitAllowingStateLoss()
            } else {
                transaction.commitNowAllowingStateLoss()
            }
        } catch (e: IllegalStateException) {
            window.decorView.post { selectTab(tag, factory) }
            return
        }

        current = target
        // Each tag must map to its own fragment class, or these casts throw.
        when (tag) {
            TAG_VIP -> vip = target as VipFragment
            TAG_HOME -> home = target as HomeFragment
            TAG_MINE -> mine = target as MineFragment
            TAG_INVITE -> invite = target as InviteFragment
        }
    }

    fun selectTabUi(selectedTab: Int) {
        // All four tabs are restyled on every call. Only selectedTab gets the filled icon
        // background, a white icon and the brand-coloured label.
        val tabs = listOf(R.id.tab_home, R.id.tab_invite, R.id.tab_vip, R.id.tab_mine)
        tabs.forEach { id ->
            val v = findViewById<View>(id)
            val active = id == selectedTab
            val iconWrap = v.findViewById<View>(R.id.tab_ico_wrap)
            iconWrap.setBackgroundResource(if (active) R.drawable.jisu_tab_ico_on else R.drawable.jisu_tab_ico_off)
            iconWrap.clipToOutline = true
            iconWrap.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            v.findViewById<ImageView>(R.id.tab_icon).imageTintList =
                ContextCompat.getColorStateList(this, if (active) android.R.color.white else R.color.jisu_tab_inactive)
            v.findViewById<TextView>(R.id.tab_label)
                .setTextColor(ContextCompat.getColor(this, if (active) R.color.jisu_brand else R.color.jisu_tab_inactive))
            // Converts 28dp to pixels; for example, a density of 2.75 gives 28 × 2.75 = 77 px for
            // both width and height.
            val d = (28 * resources.displayMetrics.density).toInt()
            iconWrap.layoutParams = iconWrap.layoutParams.apply {
                width = d
                height = d
            }
            iconWrap.requestLayout()
        }
    }

    companion object {
        private const val TAG_HOME = "jisu_home"
        private const val TAG_INVITE = "jisu_invite"
        private const val TAG_VIP = "jisu_vip"
        private const val TAG_MINE = "jisu_mine"
        const val EXTRA_OPEN_HOME = "jisu_open_home"
        @JvmField
        @Volatile
        var pendingTabId: Int? = null
    }
}
