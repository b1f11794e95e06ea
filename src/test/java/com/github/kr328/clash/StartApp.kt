package com.github.kr328.clash

import com.github.kr328.clash.jisu.ui.JisuMainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (README): the backend stand-in on 127.0.0.1, the API settings pointed at it,
 * then the launcher activity built under Robolectric as Android would, printing what the screen
 * shows. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Robo.backend()
        println("[start] backend stand-in at ${backend.base}")
        val main = Robolectric.buildActivity(JisuMainActivity::class.java).setup()
        val shown = org.robolectric.Shadows.shadowOf(main.get()).nextStartedActivity
        val screen = if (shown != null) {
            Robolectric.buildActivity(Class.forName(shown.component!!.className) as Class<android.app.Activity>, shown).setup().visible().get()
        } else main.visible().get()
        Robo.waitUntil { true }
        println("[start] screen: ${screen.javaClass.simpleName}")
        Robo.texts(screen.window.decorView).forEach { println("  | $it") }
        backend.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
