/*
 * Shows a dialog-styled screen for logging in, registering, resetting a forgotten password or
 * continuing anonymously, and hands the outcome back to its caller through setResult. Click
 * listeners read and check the form fields on the main thread, then call Updater on Dispatchers.IO
 * inside lifecycleScope; on success they put a "token" extra, or "anonymous" = true, into the
 * result intent and finish. The show*Form methods swap which form container is visible, and
 * selectTab restyles the two tab buttons to match. requireEmailVerify is filled in by a config
 * fetch at startup and later read by the register check. forgotSentEmail is set when a reset code
 * is sent and read by the reset call, and two countdown jobs keep the send-code buttons disabled
 * for 60 seconds after a successful send.
 */
package com.github.kr328.clash

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.design.databinding.DesignAuthBinding
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.meta.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthActivity : AppCompatActivity() {
    private lateinit var binding: DesignAuthBinding

    /**
     * Stays false until the startup config fetch returns true; while it is false the verify group
     * stays hidden and registration accepts an empty code.
     */
    private var requireEmailVerify = false
    /**
     * Kept so startCountdown can cancel a running countdown before starting a new one, which stops
     * two loops from writing the button text at once.
     */
    private var countdownJob: Job? = null
    private var forgotCountdownJob: Job? = null
    /**
     * Address of the last successful reset-code send; the reset call uses it rather than the email
     * field, so editing that field afterwards does not change which account is reset.
     */
    private var forgotSentEmail: String = ""
    /**
     * Kept so showToast can cancel the previous toast first, so a new message replaces the old one
     * instead of queuing behind it.
     */
    private var currentToast: Toast? = null

    private fun showToast(message: String, long: Boolean = false) {
        currentToast?.cancel()
        currentToast = Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun hideKeyboard() {
        // Every click listener set in onCreate calls this first, using the window token of
        // whichever view currently has focus.
        val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    // 将服务端返回的英文错误信息映射为本地化文案，无法识别时原样返回
    private fun localizeError(message: String): String {
        // Matching is a case-insensitive substring test and the branches are checked in order, so
        // the first match wins. For example, "The password must be at least 8 characters." fails
        // the earlier branches and hits "password" + "least", giving v2b_err_password_short.
        // "Wrong password" goes to credentials because that branch comes earlier. Only login and
        // register errors pass through here; the send-code and reset handlers show the raw
        // message.
        val lower = message.lowercase(Locale.ROOT)
        return when {
            "given data was invalid" in lower || "validation" in lower ->
                getString(R.string.v2b_err_invalid_data)
            "credentials do not match" in lower || "wrong password" in lower ||
                "incorrect email or password" in lower || "not match" in lower ->
                getString(R.string.v2b_err_credentials)
            "already been taken" in lower || "already registered" in lower ->
                getString(R.string.v2b_err_email_taken)
            "must be a valid email" in lower ->
                getString(R.string.v2b_err_email_invalid)
            "password" in lower && ("8" in lower || "characters" in lower || "least" in lower) ->
                getString(R.string.v2b_err_password_short)
            "invite" in lower && ("required" in lower || "needed" in lower) ->
                getString(R.string.v2b_err_invite_required)
            "invite" in lower && ("invalid" in lower || "not exist" in lower) ->
                getString(R.string.v2b_err_invite_invalid)
            else -> message
        }
    }

    private fun showAnonymousAccountDialog(account: String) {
        // The dialog cannot be cancelled, so only its buttons close it and both finish the
        // activity without setting a result; the copy button first puts the account on the
        // clipboard with the label "account".
        AlertDialog.Builder(this)
            .setTitle(R.string.auth_anonymous_created_title)
            .setMessage(getString(R.string.auth_anonymous_created_message, account))
            .setCancelable(false)
            .setPositiveButton(android.R.string.copy) { _, _ ->
                ContextCompat.getSystemService(this, ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("account", account))
                finish()
            }
            .setNegativeButton(android.R.string.ok) { _, _ ->
                finish()
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 系统处于深色模式时应用深色主题
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // setTheme has to run before super.onCreate and inflation, otherwise the views are built
        // with the default theme.
        if (isNightMode) {
            setTheme(R.style.AuthDialogDark)
        }
        super.onCreate(savedInstanceState)
        binding = DesignAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 弹窗宽度 340dp 转 px，且左右至少各留 20dp
        val dialogWidth = (340 * resources.displayMetrics.density).toInt()
        // Example at density 3.0: dialogWidth is 1020 px; on a 1080 px screen the limit is 1080 -
        // 120 = 960, so 960 is used, while on a 1440 px screen the limit is 1320 and 1020 is used.
        val maxScreenWidth = resources.displayMetrics.widthPixels - (40 * resources.displayMetrics.density).toInt()
        window?.setLayout(
            minOf(maxScreenWidth, dialogWidth),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Tapping outside, like btnClose, finishes without calling setResult, so the caller
        // receives RESULT_CANCELED.
        setFinishOnTouchOutside(true)

        binding.btnClose.setOnClickListener {
            hideKeyboard()
            finish()
        }

        binding.btnTabLogin.setOnClickListener {
            hideKeyboard()
            showLoginForm()
        }

        binding.btnTabRegister.setOnClickListener {
            hideKeyboard()
            showRegisterForm()
        }

        binding.btnLogin.setOnClickListener {
            hideKeyboard()
            // The email is trimmed but the password is not, so leading or trailing spaces stay
            // part of the password.
            val email = binding.editLoginEmail.text?.toString()?.trim().orEmpty()
            val password = binding.editLoginPassword.text?.toString().orEmpty()

            if (email.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.auth_empty))
                return@setOnClickListener
            }

            // Disabling the form first stops a second tap from starting a parallel request while
            // this one is running.
            lifecycleScope.launch {
                setFormEnabled(false)
                binding.btnLogin.text = getString(R.string.processing)
                try {
                    val token = withContext(Dispatchers.IO) {
                        Updater.login(email, password).authData
                    }
                    val resultIntent = Intent().putExtra("token", token)
                    setResult(RESULT_OK, resultIntent)
                    // The finally block runs on both paths: after a failure it re-enables the
                    // form, and after a success it also runs, following finish.
                    finish()
                } catch (e: Exception) {
                    // A null exception message falls back to login_failed before localizing.
                    showToast(localizeError(e.message ?: getString(R.string.login_failed)), long = true)
                } finally {
                    setFormEnabled(true)
                    binding.btnLogin.text = getString(R.string.auth_login)
                }
            }
        }

        binding.btnRegister.setOnClickListener {
            hideKeyboard()
            val email = binding.editRegEmail.text?.toString()?.trim().orEmpty()
            val password = binding.editRegPassword.text?.toString().orEmpty()
            val passwordConfirm = binding.editRegPasswordConfirm.text?.toString().orEmpty()
            val code = binding.editRegCode.text?.toString()?.trim().orEmpty()

            // The checks run in order and stop at the first failure: empty fields, then length
            // under 8, then mismatch, then a missing code when verification is required. A
            // 6-character password that also mismatches therefore reports "too short".
            if (email.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.auth_empty))
                return@setOnClickListener
            }

            if (password.length < 8) {
                showToast(getString(R.string.auth_password_too_short))
                return@setOnClickListener
            }

            if (password != passwordConfirm) {
                showToast(getString(R.string.auth_password_mismatch))
                return@setOnClickListener
            }

            if (requireEmailVerify && code.isEmpty()) {
                showToast(getString(R.string.auth_code_empty))
                return@setOnClickListener
            }

            lifecycleScope.launch {
                setFormEnabled(false)
                binding.btnRegister.text = getString(R.string.registering)
                try {
                    val token = withContext(Dispatchers.IO) {
                        Updater.register(
                            email = email,
                            password = password,
                            emailCode = code.ifEmpty { null },
                        ).authData
                    }
                    val resultIntent = Intent().putExtra("token", token)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } catch (e: Exception) {
                    showToast(localizeError(e.message ?: getString(R.string.request_failed)), long = true)
                } finally {
                    setFormEnabled(true)
                    binding.btnRegister.text = getString(R.string.auth_register)
                }
            }
        }

        binding.btnSendCode.setOnClickListener {
            hideKeyboard()
            val email = binding.editRegEmail.text?.toString()?.trim().orEmpty()

            if (email.isEmpty()) {
                showToast(getString(R.string.auth_empty))
                return@setOnClickListener
            }

            // The button is disabled before launching, so repeated taps send only one request.
            // After a success it stays disabled until the countdown ends; after a failure it is
            // re-enabled at once.
            binding.btnSendCode.isEnabled = false
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        Updater.sendEmailVerify(email)
                    }
                    showToast(getString(R.string.auth_send_code_success))
                    startCountdown()
                } catch (e: Exception) {
                    showToast(e.message ?: getString(R.string.request_failed), long = true)
                    binding.btnSendCode.isEnabled = true
                    binding.btnSendCode.text = getString(R.string.auth_send_code)
                }
            }
        }

        // 获取网站配置
        lifecycleScope.launch {
            // Runs once per onCreate. Any failure is swallowed, which leaves requireEmailVerify
            // false and the code field hidden, so registration proceeds without a code.
            try {
                requireEmailVerify = withContext(Dispatchers.IO) {
                    RequiredEmailVerifyCheck()()
                }
                // verifyGroup is only ever made visible here; no shown code hides it again.
                if (requireEmailVerify) {
                    binding.verifyGroup.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
            }
        }

        // 忘记密码
        binding.btnForgotPassword.setOnClickListener {
            hideKeyboard()
            showForgotForm()
        }

        binding.btnForgotSend.setOnClickListener {
            hideKeyboard()
            val email = binding.editForgotEmail.text?.toString()?.trim().orEmpty()

            if (email.isEmpty()) {
                showToast(getString(R.string.auth_empty))
                return@setOnClickListener
            }

            // Same guard as the registration send button: disabled until the request fails or the
            // 60-second countdown finishes.
            binding.btnForgotSend.isEnabled = false
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        Updater.sendEmailVerify(email)
                    }
                    // Stored only after the send succeeds, so a failed send leaves the previously
                    // stored address in place.
                    forgotSentEmail = email
                    showForgotSentView(email)
                    startForgotCountdown()
                } catch (e: Exception) {
                    showToast(e.message ?: getString(R.string.request_failed), long = true)
                    binding.btnForgotSend.isEnabled = true
                    binding.btnForgotSend.text = getString(R.string.auth_send_code)
                }
            }
        }

        binding.btnForgotReset.setOnClickListener {
            hideKeyboard()
            // No email is read here; the reset relies on forgotSentEmail from the send step.
            val code = binding.editForgotCode.text?.toString()?.trim().orEmpty()
            val password = binding.editForgotPassword.text?.toString().orEmpty()
            val passwordConfirm = binding.editForgotPasswordConfirm.text?.toString().orEmpty()

            if (code.isEmpty() || password.isEmpty()) {
                showToast(getString(R.string.auth_empty))
                return@setOnClickListener
            }

            if (password.length < 8) {
                showToast(getString(R.string.auth_password_too_short))
                return@setOnClickListener
            }

            if (password != passwordConfirm) {
                showToast(getString(R.string.auth_password_mismatch))
                return@setOnClickListener
            }

            lifecycleScope.launch {
                binding.btnForgotReset.isEnabled = false
                binding.btnForgotReset.text = getString(R.string.processing)
                try {
                    withContext(Dispatchers.IO) {
                        // After a successful reset, the visibility change below replaces the form
                        // with the success view, and the finally block re-enables the button
                        // either way.
                        Updater.resetPassword(forgotSentEmail, code, password)
                    }
                    // 切换到成功页
                    binding.formForgot.visibility = View.GONE
                    binding.formForgotSuccess.visibility = View.VISIBLE
                } catch (e: Exception) {
                    showToast(e.message ?: getString(R.string.request_failed), long = true)
                } finally {
                    binding.btnForgotReset.isEnabled = true
                    binding.btnForgotReset.text = getString(R.string.auth_reset_password)
                }
            }
        }

        // Both back buttons go through showLoginForm, which resets every container, so they work
        // from either forgot-password view.
        binding.btnForgotBack.setOnClickListener {
            hideKeyboard()
            showLoginForm()
        }

        binding.btnForgotSuccessBack.setOnClickListener {
            hideKeyboard()
            showLoginForm()
        }

        // 匿名模式
        binding.btnAnonymous.setOnClickListener {
            hideKeyboard()
            // No token is attached; the caller is told to proceed anonymously through the boolean
            // extra alone.
            val resultIntent = Intent().putExtra("anonymous", true)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // With the "open_register" extra the register form is shown straight away; without it the
        // layout's initial visibility stays as it is.
        if (intent.getBooleanExtra("open_register", false)) {
            showRegisterForm()
        }
    }

    private fun showForgotForm() {
        // The tab group is hidden, so the user can leave this mode only through btnForgotBack,
        // btnClose or tapping outside.
        binding.formLogin.visibility = View.GONE
        binding.formRegister.visibility = View.GONE
        binding.tabGroup.visibility = View.GONE
        binding.formForgot.visibility = View.VISIBLE
        binding.formForgotSuccess.visibility = View.GONE
        binding.textTitle.text = getString(R.string.auth_forgot_password)
    }

    private fun showForgotSentView(email: String) {
        // The message is the prefix string, the raw email and the suffix string concatenated;
        // focus then moves to the code field so the user can type the code straight away.
        binding.tvForgotSentMessage.text = getString(R.string.auth_forgot_sent_hint_prefix) + email + getString(R.string.auth_forgot_sent_hint_suffix)
        binding.editForgotCode.requestFocus()
    }

    private fun startForgotCountdown() {
        // Counts 60 steps of one second, labelling the button "60s" down to "1s", then restores
        // the label and re-enables it. Because it runs in lifecycleScope, it stops when the
        // activity is destroyed.
        forgotCountdownJob?.cancel()
        forgotCountdownJob = lifecycleScope.launch {
            for (i in 60 downTo 1) {
                binding.btnForgotSend.text = "${i}s"
                delay(1000)
            }
            binding.btnForgotSend.isEnabled = true
            binding.btnForgotSend.text = getString(R.string.auth_send_code)
        }
    }

    private fun showLoginForm() {
        // Every container is set explicitly, so this works from any state, including the
        // forgot-password success page.
        binding.formLogin.visibility = View.VISIBLE
        binding.formRegister.visibility = View.GONE
        binding.formForgot.visibility = View.GONE
        binding.formForgotSuccess.visibility = View.GONE
        binding.tabGroup.visibility = View.VISIBLE
        binding.dividerOr.visibility = View.VISIBLE
        binding.btnAnonymous.visibility = View.VISIBLE
        selectTab(true)
        binding.textTitle.text = getString(R.string.auth_login)
    }

    private fun showRegisterForm() {
        binding.formLogin.visibility = View.GONE
        binding.formRegister.visibility = View.VISIBLE
        binding.formForgot.visibility = View.GONE
        binding.tabGroup.visibility = View.VISIBLE
        binding.dividerOr.visibility = View.VISIBLE
        binding.btnAnonymous.visibility = View.VISIBLE
        selectTab(false)
        binding.textTitle.text = getString(R.string.auth_register)
    }

    private fun selectTab(loginSelected: Boolean) {
        // The selected tab gets the drawable and white text, and the other gets a transparent
        // background and grey #9E9E9E text, so calling this again after any sequence of tab
        // switches leaves exactly one tab highlighted.
        val selectedBg = R.drawable.bg_auth_tab_selected
        val greyColor = Color.parseColor("#9E9E9E")

        if (loginSelected) {
            binding.btnTabLogin.setBackgroundResource(selectedBg)
            binding.btnTabLogin.setTextColor(Color.WHITE)
            binding.btnTabRegister.setBackgroundColor(Color.TRANSPARENT)
            binding.btnTabRegister.setTextColor(greyColor)
        } else {
            binding.btnTabRegister.setBackgroundResource(selectedBg)
            binding.btnTabRegister.setTextColor(Color.WHITE)
            binding.btnTabLogin.setBackgroundColor(Color.TRANSPARENT)
            binding.btnTabLogin.setTextColor(greyColor)
        }
    }

    private fun startCountdown() {
        // Works the same way as startForgotCountdown, but drives the registration send-code
        // button.
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            for (i in 60 downTo 1) {
                binding.btnSendCode.text = "${i}s"
                delay(1000)
            }
            binding.btnSendCode.isEnabled = true
            binding.btnSendCode.text = getString(R.string.auth_send_code)
        }
    }

    private fun setFormEnabled(enabled: Boolean) {
        // Covers only the login and register controls and btnAnonymous; the forgot-password
        // buttons enable and disable themselves in their own handlers.
        binding.btnLogin.isEnabled = enabled
        binding.btnRegister.isEnabled = enabled
        binding.btnAnonymous.isEnabled = enabled
        binding.editLoginEmail.isEnabled = enabled
        binding.editLoginPassword.isEnabled = enabled
        binding.editRegEmail.isEnabled = enabled
        binding.editRegPassword.isEnabled = enabled
        binding.editRegPasswordConfirm.isEnabled = enabled
        binding.editRegCode.isEnabled = enabled
    }
}
