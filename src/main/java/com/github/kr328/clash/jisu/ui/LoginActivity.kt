/*
 * Shows one screen that switches between signing in and signing up, driven by a single flag. A
 * toggle button flips the flag and reapplies the labels and the code row, and a send-code button
 * asks the server to mail a registration code to the address in the account field. Submit checks
 * the inputs, calls login or register in the activity's lifecycle scope and stores the returned
 * user. Only when the session then counts as logged in does it open the main screen and close
 * itself. Every failure ends as a short toast.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.jisu.Jisu
import com.github.kr328.clash.jisu.JisuSession
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Login gate: account + password login, or registration with an emailed code and the pending
 * invite code. The answer is saved as the session, then the main screen opens.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * False starts the screen in login mode; only the switch button changes it.
     */
    private var registering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jisu_login)

        val account = findViewById<EditText>(R.id.login_account)
        val password = findViewById<EditText>(R.id.login_password)
        val code = findViewById<EditText>(R.id.login_code)
        val submit = findViewById<TextView>(R.id.btn_login)
        val switch = findViewById<TextView>(R.id.btn_switch_mode)
        val sendCode = findViewById<TextView>(R.id.btn_send_code)

        // Everything that differs between the two modes is set here, and it runs once below so the
        // first frame already matches the flag.
        fun applyMode() {
            findViewById<View>(R.id.code_row).visibility = if (registering) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.login_title).text = if (registering) "注册账号" else "登录"
            account.hint = if (registering) "邮箱" else "账号 / 邮箱"
            submit.text = if (registering) "注册并登录" else "登录"
            switch.text = if (registering) "已有账号？去登录" else "没有账号？去注册"
        }
        switch.setOnClickListener {
            registering = !registering
            applyMode()
        }
        applyMode()

        sendCode.setOnClickListener {
            // The code is requested for the trimmed account text, so in either mode that field
            // must hold the email.
            val email = account.text.toString().trim()
            if (email.isEmpty()) {
                Toast.makeText(this, "请填写邮箱", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                try {
                    Jisu.api(this@LoginActivity).sendCode(email, "register")
                    Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        submit.setOnClickListener {
            val name = account.text.toString().trim()
            // The password is taken as typed and untrimmed, while the account and code are
            // trimmed; the code is required only when registering.
            val pwd = password.text.toString()
            val emailCode = code.text.toString().trim()
            if (name.isEmpty() || pwd.isEmpty() || (registering && emailCode.isEmpty())) {
                Toast.makeText(this, if (registering) "请填写邮箱、密码和验证码" else "请填写账号和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // Disabled while the request runs so repeated taps cannot send it twice; the
                // finally block turns it back on after both success and failure.
                submit.isEnabled = false
                try {
                    val session = JisuSession(applicationContext)
                    val api = Jisu.api(this@LoginActivity)
                    val user: JSONObject = if (registering) {
                        api.register(name, pwd, emailCode, session.pendingInviteCode)
                    } else {
                        api.login(name, pwd)
                    }
                    session.saveUser(user)
                    // saveUser alone is not taken as success: if the stored answer does not leave
                    // a logged-in session, this throws and the catch shows the fallback text.
                    if (!session.isLoggedIn) error("登录失败")
                    startActivity(Intent(this@LoginActivity, JisuMainActivity::class.java))
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, e.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                } finally {
                    submit.isEnabled = true
                }
            }
        }
        JisuPress.bind(submit, 2)
        JisuPress.bind(switch, 1)
        JisuPress.bind(sendCode, 1)
    }
}
