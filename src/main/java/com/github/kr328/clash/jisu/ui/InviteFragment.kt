/*
 * Shows the user's invite page: a fragment that loads invite info through JisuApi and fills in the
 * invite code, share link, progress toward the lifetime threshold, rules and a QR image, and lets
 * the user claim rewards or bind a friend's code. refresh is the central step. It runs when the
 * view is created, on every resume, and after a successful claim or bind, and each run rewrites
 * the views and reattaches the copy and share listeners. Network work runs in the view lifecycle
 * scope. Only after a successful load does refresh look in shared preferences for a stored bind
 * code and open the bind dialog with it.
 */
package com.github.kr328.clash.jisu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import com.github.metacubex.clash.meta.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

class InviteFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_jisu_invite, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btn_bind).setOnClickListener {
            showBindDialog(null)
        }
        view.findViewById<View>(R.id.btn_claim).setOnClickListener {
            // Sends the claim request, shows the server's message or a fallback, then reloads the
            // page so the new reward and counts appear.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val session = JisuSession(requireContext().applicationContext)
                    val api = JisuApi { session.token }
                    val data = api.post("/invite/claim.php", JSONObject(), true)
                    // With a blank message, a true success flag gives the success text; a false or
                    // missing flag gives the no-reward text.
                    val message = data.optString("message").ifBlank {
                        if (data.optBoolean("success")) "领取成功" else "暂无可领奖励"
                    }
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message ?: "领取失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
        JisuPress.bind(view.findViewById(R.id.btn_bind), 2)
        JisuPress.bind(view.findViewById(R.id.btn_claim), 2)
        // onResume also calls refresh, so when the fragment is first shown the invite info is
        // requested twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        // Returns without doing anything when the view is gone or any of the four core views is
        // missing, so calls made after the view is destroyed do nothing.
        val root = view ?: return
        val locked = root.findViewById<View>(R.id.invite_locked) ?: return
        val unlocked = root.findViewById<View>(R.id.invite_unlocked) ?: return
        val body = root.findViewById<TextView>(R.id.invite_body) ?: return
        val rulesText = root.findViewById<TextView>(R.id.rules_text) ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = JisuSession(requireContext().applicationContext)
                val api = JisuApi { session.token }
                val info = api.inviteInfo()
                // Numbers the server's rules from 1. An empty list joins to an empty string, which
                // selects the built-in text below with rewardMinutes and lifetimeThreshold filled
                // in.
                val rulesStr = info.rules.mapIndexed { i, r -> "${i + 1}. $r" }.joinToString("\n")
                rulesText.text = rulesStr.ifBlank {
                    "1. 需要绑定码才能绑定成功，绑定成功后永久绑定。\n2. 绑定成功双方各获得 ${info.rewardMinutes} 分钟免费线路奖励，奖励时间不可暂停，过期作废。\n3. 绑定满 ${info.lifetimeThreshold} 人即可成为「长期/永久会员」。"
                }
                // On success the error text and the locked panel are hidden and the unlocked panel
                // is shown; the catch block hides both panels and shows the error text instead.
                body.visibility = View.GONE

                locked.visibility = View.GONE
                unlocked.visibility = View.VISIBLE

                val code = info.inviteCode
                var shareUrl = info.shareUrl
                // When the server gives no share URL, a link is built from the URL-encoded code.
                // With no code either, shareUrl stays blank and the later steps fall back to
                // placeholder text.
                if (shareUrl.isBlank()) {
                    shareUrl = if (code.isNotBlank()) {
                        "https://app.example/invite/?code=" + URLEncoder.encode(code, "UTF-8")
                    } else {
                        ""
                    }
                }

                // These lookups use view?. and ?. so that a missing view or id skips that field
                // instead of throwing.
                view?.findViewById<TextView>(R.id.invite_code_text)?.text =
                    if (code.isNotBlank()) "邀请码 $code" else "暂无邀请码"

                val n = info.inviteCount
                val needed = info.lifetimeThreshold
                // For example, n=3 and needed=5 gives "3 / 5" with 2 more needed, while n=5 or
                // higher gives the threshold-reached text.
                val progressText = if (n >= needed) {
                    "已邀请 $n 人，已达长期会员门槛"
                } else {
                    "已邀请 $n / $needed 人，再邀 ${needed - n} 人可成为长期会员"
                }
                view?.findViewById<TextView>(R.id.invite_count_text)?.text = progressText

                view?.findViewById<ProgressBar>(R.id.invite_progress)?.let { bar ->
                    bar.max = if (needed >= 1) needed else 1
                    bar.progress = n.coerceIn(0, bar.max)
                }
                view?.findViewById<TextView>(R.id.invite_share_text)?.text =
                    if (shareUrl.isNotBlank()) shareUrl else "暂无分享链接"

                val hint = view?.findViewById<TextView>(R.id.invite_bind_hint)
                if (!info.bound) {
                    hint?.visibility = View.VISIBLE
                    hint?.text = "提示：绑定好友后双方可领时长奖励（上方「绑定好友」）"
                } else {
                    hint?.visibility = View.GONE
                }

                // Listeners are replaced on every refresh and capture this run's code and
                // shareUrl, so they always act on the most recently loaded values.
                view?.findViewById<View>(R.id.btn_copy_code)?.setOnClickListener {
                    copyText(code, "邀请码已复制")
                }
                view?.findViewById<View>(R.id.btn_copy_share)?.setOnClickListener {
                    // Copies the link, or the bare code when there is no link; copyText shows a
                    // toast instead when both are blank.
                    val text = shareUrl.ifBlank { code }
                    copyText(text, "分享链接已复制")
                }
                view?.findViewById<View>(R.id.btn_system_share)?.setOnClickListener {
                    if (shareUrl.isBlank() && code.isBlank()) {
                        Toast.makeText(requireContext(), "暂无分享内容", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The shared text always holds both the code and the link, even when one of
                    // them is blank.
                    val text = "邀请你用极速加速器，邀请码 $code\n$shareUrl"
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    startActivity(Intent.createChooser(intent, "分享邀请"))
                }
                view?.findViewById<View>(R.id.btn_copy_code)?.let { JisuPress.bind(it, 1) }
                view?.findViewById<View>(R.id.btn_copy_share)?.let { JisuPress.bind(it, 1) }
                view?.findViewById<View>(R.id.btn_system_share)?.let { JisuPress.bind(it, 1) }

                // The QR image encodes the share link, else the code; with neither, the image is
                // cleared.
                val qrText = if (shareUrl.isNotBlank()) shareUrl else code
                view?.findViewById<ImageView>(R.id.invite_qr)?.let { img ->
                    if (qrText.isBlank()) {
                        img.setImageDrawable(null)
                    } else {
                        // Downloads a 360x360 QR image for qrText from the public qrserver.com
                        // service on the IO dispatcher. Any failure yields null and leaves the
                        // current image unchanged.
                        viewLifecycleOwner.lifecycleScope.launch {
                            val bmp = withContext(Dispatchers.IO) {
                                try {
                                    val url = "https://api.qrserver.com/v1/create-qr-code/?size=360x360&data=" +
                                            URLEncoder.encode(qrText, "UTF-8")
                                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                                } catch (_: Throwable) {
                                    null
                                }
                            }
                            if (bmp != null) img.setImageBitmap(bmp)
                        }
                    }
                }

                // Runs only after a successful load, so a stored bind code waits until the invite
                // info has been loaded.
                maybeBindPending()
            } catch (e: Exception) {
                // A 401 from the API also triggers the host activity's session-expired handling
                // when the host is JisuMainActivity. Every error then shows its message in body.
                if (e is JisuApiException && e.code == 401) {
                    (activity as? JisuMainActivity)?.onSessionExpired()
                }
                locked.visibility = View.GONE
                unlocked.visibility = View.GONE
                body.visibility = View.VISIBLE
                body.text = e.message ?: "加载失败"
            }
        }
    }

    private fun copyText(text: String, toast: String) {
        // Blank text shows a toast and leaves the clipboard unchanged.
        if (text.isBlank()) {
            Toast.makeText(requireContext(), "内容为空", Toast.LENGTH_SHORT).show()
        } else {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", text))
            Toast.makeText(requireContext(), toast, Toast.LENGTH_SHORT).show()
        }
    }

    // Opens the bind dialog once for a bind code that was stored for later.
    private fun maybeBindPending() {
        val app = requireContext().applicationContext
        val prefs = app.getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
        val pendingBind = prefs.getString("pending_bind_code", null)
        if (!pendingBind.isNullOrBlank()) {
            // The stored code is cleared before the dialog opens, so the next refresh finds
            // nothing and does not open the dialog again.
            prefs.edit().putString("pending_bind_code", null).apply()
            showBindDialog(pendingBind)
        }
    }

    fun showBindDialog(prefill: String?) {
        // Inflated without a parent; JisuPress.show builds the dialog around this view.
        val dialogView = layoutInflater.inflate(R.layout.dialog_jisu_bind, null, false)
        val input = dialogView.findViewById<EditText>(R.id.bind_code_input)
        if (!prefill.isNullOrBlank()) {
            input.setText(prefill)
        }
        val dialog = JisuPress.show(requireContext(), dialogView, true)
        dialogView.findViewById<TextView>(R.id.bind_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.bind_submit).setOnClickListener {
            // Input is trimmed. Empty input only shows a toast and keeps the dialog open.
            val code = input.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(requireContext(), "请输入好友绑定码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val session = JisuSession(requireContext().applicationContext)
                    val api = JisuApi { session.token }
                    // The same trimmed code is sent under three keys: code, inviteCode and
                    // bindCode.
                    api.post(
                        "/invite/bind.php",
                        JSONObject().put("code", code).put("inviteCode", code).put("bindCode", code),
                        true,
                    )
                    // Refreshing the cached user is best effort; the bind already succeeded.
                    runCatching {
                        // Stores the fresh user info under user_json. The token is replaced only
                        // when the response has a non-blank token; otherwise the stored token is
                        // kept, and with none stored, null is written, which removes the key.
                        val userSession = JisuSession(requireContext().applicationContext)
                        val info = JisuApi { userSession.token }.userInfo()
                        val app = requireContext().applicationContext
                        val prefs = app.getSharedPreferences("jisu_session", Context.MODE_PRIVATE)
                        prefs.edit()
                            .putString("user_json", info.toString())
                            .putString("token", info.optString("token").ifBlank { prefs.getString("token", null).orEmpty().ifBlank { null } })
                            .apply()
                    }
                    // Reached only when the bind request did not throw. On failure the dialog
                    // stays open so the user can retry.
                    Toast.makeText(requireContext(), "绑定成功，双方已获得免费时长奖励", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    refresh()
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message ?: "绑定失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
