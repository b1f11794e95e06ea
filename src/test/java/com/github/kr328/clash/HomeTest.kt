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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var backend: Backend
    private lateinit var email: String

    @Before
    fun setUp() {
        backend = Robo.backend()
        email = Robo.signIn(backend)
    }

    @After
    fun tearDown() {
        CoreService.stop()
        backend.stop()
    }

    private fun freeTime() {
        backend.account(email).freeExpireAt = System.currentTimeMillis() + 3_600_000
        JisuSession(Robo.app).saveUser(backend.signIn(email))
    }

    private fun home(): Pair<JisuMainActivity, android.view.View> {
        val a = Robolectric.buildActivity(JisuMainActivity::class.java).setup().get()
        return a to a.home!!.requireView()
    }

    private fun text(v: android.view.View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun powerConnectsWithTheDefaultLineAndDisconnects() {
        freeTime()
        val (a, v) = home()
        Robo.waitUntil("default line") { text(v, R.id.line_name) == "香港 01" }
        v.findViewById<android.view.View>(R.id.btn_power).performClick()
        Robo.grantVpn(a)
        Robo.waitUntil("connected") { Remote.broadcasts.clashRunning && text(v, R.id.power_label) == "已连接" }
        val config = CoreService.config(CoreService.active!!.uuid)!!
        assertTrue(config, "server: \"hk1.line.example\"" in config && "mode: rule" in config)
        Robo.waitUntil("traffic") { v.findViewById<TextView>(R.id.traffic_text).isShown }
        assertEquals("已转发 0 B", text(v, R.id.traffic_text))
        v.findViewById<android.view.View>(R.id.btn_power).performClick()
        Robo.waitUntil("stopped") { text(v, R.id.power_label) == "未连接" }
        assertFalse(Remote.broadcasts.clashRunning)
    }
}
