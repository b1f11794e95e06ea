/*
 * Handles every button and tab click on the auth screen through one listener, with classId
 * choosing the action. Most branches read the bound input fields, stop at the first empty or
 * mismatched value by showing a field error or a toast, then disable a control, hide the keyboard
 * and pass the values to an activity method. The anonymous branch does its own work instead: it
 * builds a random address, registers it off the main thread, saves the returned credentials in
 * private preferences and schedules an account sync. It turns the form back on only if one of
 * those steps throws.
 */
package com.github.kr328.clash

import android.content.Context
import android.view.View
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.meta.R
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance is made per control. Ids 0 to 10 select fixed actions, and any other id falls into
 * the forgot-password branch, so a new action needs its own id placed before else.
 */
internal class AuthActivityClickListener(
        private val activity: AuthActivity,
        private val classId: Int,
    ) : android.view.View.OnClickListener {
        /**
         * The clicked view is ignored, so the action depends only on the classId given at
         * construction.
         */
        override fun onClick(v: android.view.View?) {
            when (classId) {
                0 -> /* btnCloseListener */ {
                    activity.finish()
                }
                1 -> /* btnForgotSendListener */ {
                    // The text is trimmed, so an address of only spaces counts as empty, and null
                    // text becomes an empty string.
                    val email = activity.binding.editForgotEmail.text?.toString()?.trim() ?: ""
                    if (email.isEmpty()) {
                        activity.binding.editForgotEmail.error = activity.getString(R.string.auth_error_email_empty)
                        return
                    }
                    // The button is disabled before the request so repeated taps cannot send
                    // again. The else branch turns it back on when the forgot form is opened
                    // again.
                    activity.binding.btnForgotSend.isEnabled = false
                    activity.hideKeyboard()
                    activity.doForgotSendCode(email)
                }
                2 -> /* btnForgotResetListener */ {
                    val code = activity.binding.editForgotCode.text?.toString()?.trim() ?: ""
                    // Passwords are not trimmed, so leading or trailing spaces become part of the
                    // password and of the comparison with confirm.
                    val newPassword = activity.binding.editForgotNew.text?.toString() ?: ""
                    val confirm = activity.binding.editForgotConfirm.text?.toString() ?: ""

                    // The reset uses forgotSentEmail rather than the email field's current text,
                    // so the reset is refused while that value is empty.
                    if (activity.forgotSentEmail.isEmpty()) {
                        activity.showToast(activity.getString(R.string.auth_error_email_empty), true)
                        return
                    }
                    if (code.isEmpty()) {
                        activity.binding.editForgotCode.error = activity.getString(R.string.forgot_error_code_empty)
                        return
                    }
                    if (newPassword.isEmpty()) {
                        activity.showToast(activity.getString(R.string.auth_error_password_empty), true)
                        return
                    }
                    // This runs only after the emptiness checks. For example, a new password of
                    // abc with confirm abd shows the mismatch toast and nothing is sent.
                    if (newPassword != confirm) {
                        activity.showToast(activity.getString(R.string.auth_error_password_mismatch), true)
                        return
                    }

                    activity.binding.btnForgotReset.isEnabled = false
                    activity.hideKeyboard()
                    val resetEmail = activity.forgotSentEmail
                    activity.doForgotReset(resetEmail, code, newPassword)
                }
                3 -> /* btnForgotBackListener */ {
                    activity.showLoginForm()
                }
                4 -> /* btnForgotLoginListener */ {
                    activity.showLoginForm()
                }
                5 -> /* btnAnonymousListener */ {
                    // Both the whole form and this button are disabled while the anonymous
                    // registration runs. Only the catch block below turns them back on.
                    activity.setFormEnabled(false)
                    activity.binding.btnAnonymous.isEnabled = false
                    activity.showToast(activity.getString(R.string.auth_anonymous_logging_in), false)
                    activity.hideKeyboard()

                    // This runs in the activity's lifecycle scope, so it is cancelled if the
                    // activity is destroyed. Only the register call leaves the main thread.
                    activity.lifecycleScope.launch {
                        try {
                            // 获取日期部分 MMdd，如 1205
                            val dateStr = SimpleDateFormat("MMdd", Locale.US).format(Date())
                            // 生成 6 位随机字符串（小写字母 + 数字）
                            val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
                            val random = SecureRandom()
                            // Six picks from a 36-character alphabet give 36^6 = 2,176,782,336
                            // possible suffixes for each date prefix.
                            val randomStr = (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
                            // 格式：MMdd + 6 位随机字符 + 固定域名
                            val anonEmail = "$dateStr$randomStr@anon.example"
                            // 将该邮箱设为统计用户标识
                            Analytics.setUser(anonEmail)

                            // 匿名账号以邮箱同时作为密码注册
                            val result = withContext(Dispatchers.IO) {
                                // The generated address is used as both email and password. If the
                                // call throws, all the storage steps below are skipped and the
                                // catch block runs.
                                Updater.register(anonEmail, anonEmail, null)
                            }

                            // 保存认证信息
                            activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                                .edit {
                                    // Both values are written in one edit, so auth_data and email
                                    // are saved together.
                                    putString("auth_data", result.authData)
                                    putString("email", result.email)
                                }

                            // token 非空时保存
                            result.token.takeIf { it.isNotEmpty() }?.let { token ->
                                activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                                    .edit {
                                        // The token gets a separate edit, so an empty token leaves
                                        // any earlier subscribe_token in place rather than
                                        // clearing it.
                                        putString("subscribe_token", token)
                                    }
                            }

                            // 同步账号配置
                            AccountProfileHelper.scheduleSync(activity, result.authData, false)

                            // 跟踪匿名登录成功事件
                            Analytics.event("账号", "匿名登录", null)

                            // 显示账号信息对话框
                            activity.showAnonymousAccountDialog(anonEmail)
                        } catch (e: Exception) {
                            // Any exception, including one from the preference writes or the sync
                            // scheduling, restores the controls. A null message becomes the text
                            // Error before it is passed to localizeError.
                            activity.setFormEnabled(true)
                            activity.binding.btnAnonymous.isEnabled = true
                            activity.showToast(
                                activity.localizeError(e.message ?: "Error"),
                                true
                            )
                        }
                    }
                }
                6 -> /* tabLoginListener */ {
                    Analytics.event("账号", "切换Tab-登录", null)
                    activity.showLoginForm()
                }
                7 -> /* tabRegisterListener */ {
                    Analytics.event("账号", "切换Tab-注册", null)
                    activity.showRegisterForm()
                }
                8 -> /* btnLoginListener */ {
                    val email = activity.binding.editLoginEmail.text?.toString()?.trim() ?: ""
                    val password = activity.binding.editLoginPassword.text?.toString() ?: ""

                    if (email.isEmpty()) {
                        activity.binding.editLoginEmail.error = activity.getString(R.string.auth_error_email_empty)
                        return
                    }
                    if (password.isEmpty()) {
                        activity.binding.editLoginPassword.error = activity.getString(R.string.auth_error_password_empty)
                        return
                    }

                    // The whole form is disabled, not only the login button, before doLogin is
                    // called.
                    activity.setFormEnabled(false)
                    activity.showToast(activity.getString(R.string.auth_logging_in), false)
                    activity.hideKeyboard()

                    activity.doLogin(email, password)
                }
                9 -> /* btnRegisterListener */ {
                    val email = activity.binding.editRegEmail.text?.toString()?.trim() ?: ""
                    val password = activity.binding.editRegPassword.text?.toString() ?: ""
                    val confirm = activity.binding.editRegPasswordConfirm.text?.toString() ?: ""
                    val code = activity.binding.editRegCode.text?.toString()?.trim() ?: ""

                    if (email.isEmpty()) {
                        activity.binding.editRegEmail.error = activity.getString(R.string.auth_error_email_empty)
                        return
                    }
                    if (password.isEmpty()) {
                        activity.binding.editRegPassword.error = activity.getString(R.string.auth_error_password_empty)
                        return
                    }
                    if (password != confirm) {
                        activity.binding.editRegPasswordConfirm.error = activity.getString(R.string.auth_error_password_mismatch)
                        return
                    }
                    // A code is required only when requireEmailVerify is true. Otherwise an empty
                    // code is passed on to doRegister.
                    if (activity.requireEmailVerify && code.isEmpty()) {
                        activity.binding.editRegCode.error = activity.getString(R.string.auth_error_code_empty)
                        return
                    }

                    activity.setFormEnabled(false)
                    activity.showToast(activity.getString(R.string.auth_registering), false)
                    activity.hideKeyboard()

                    activity.doRegister(email, password, code)
                }
                10 -> /* btnSendCodeListener */ {
                    val email = activity.binding.editRegEmail.text?.toString()?.trim() ?: ""
                    if (email.isEmpty()) {
                        activity.binding.editRegEmail.error = activity.getString(R.string.auth_error_email_empty)
                        return
                    }

                    // Only the send-code button is disabled, so the rest of the register form
                    // stays editable.
                    activity.binding.btnSendCode.isEnabled = false
                    activity.hideKeyboard()

                    activity.doSendCode(email)
                }
                else -> /* btnForgotPasswordListener */ {
                    // The forgot-password form is set up by hand. It hides login, register, tabs,
                    // divider and the anonymous button, and shows the input step rather than the
                    // success step. It also resets both forgot buttons and the send button's
                    // label, which an earlier attempt may have changed.
                    Analytics.event("账号", "忘记密码", null)
                    activity.binding.formLogin.visibility = View.GONE
                    activity.binding.formRegister.visibility = View.GONE
                    activity.binding.formForgot.visibility = View.VISIBLE
                    activity.binding.forgotInputs.visibility = View.VISIBLE
                    activity.binding.forgotSuccess.visibility = View.GONE
                    activity.binding.tabGroup.visibility = View.GONE
                    activity.binding.dividerOr.visibility = View.GONE
                    activity.binding.btnAnonymous.visibility = View.GONE
                    activity.binding.btnForgotReset.isEnabled = true
                    activity.binding.btnForgotSend.isEnabled = true
                    activity.binding.btnForgotSend.text = activity.getString(R.string.forgot_send_code)
                    activity.binding.textTitle.text = activity.getString(R.string.forgot_title)
                }
            }
        }
    }
