/*
 * Gives views a shrink-on-press animation with haptic feedback, and builds the app's alert,
 * confirm, form and list dialogs. Pressing a bound view scales it down and requests a haptic pulse
 * for its style; releasing it scales it back. If the view does not perform the haptic,
 * vibrateFallback drives the Vibrator directly. Each dialog builder inflates a layout, fills in
 * its texts and then calls Context.show. Context.show creates a transparent, dimmed AlertDialog at
 * 86% of the screen width and binds press feedback to any known button ids in the layout. The
 * builders wire their button listeners only after show returns, because the listeners need that
 * dialog.
 */
@file:JvmName("JisuPressStyles")

package com.github.kr328.clash.jisu.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Outline
import android.graphics.PorterDuff
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.github.metacubex.clash.meta.R

/* ============================================================
   按压反馈：缩放 + 分级触觉反馈。

   两级触发：
   1. View.performHapticFeedback(semantic) —— 首选
   2. 退化路径：performHapticFeedback 返回 false 时，直接走
      Vibrator / VibrationEffect 把语义强度映射到 duration / predefined
   ============================================================ */

/** 按压语义等级。 */
enum class JisuPressStyle {
    /** 普通确认 / 保存 / 提交 —— 短促轻震，常规点击 */
    PRIMARY,

    /** 取消 / 返回 / 次要操作 —— 轻到几乎感觉不到，确认系统在响应即可 */
    SECONDARY,

    /** 删除 / 解绑 / 退出等不可逆操作 —— 最强的震动 */
    DESTRUCTIVE,
}

/**
 * Everything below is a member of this object, so the View.bind extension can only be called with
 * JisuPress in scope as its dispatch receiver.
 */
object JisuPress {

/**
 * Binds press feedback by level as the screens call it: 1 light (SECONDARY), 2 regular (PRIMARY),
 * 3 strongest (DESTRUCTIVE); scale overrides the style's default press scale.
 */
fun bind(view: View, level: Int, scale: Float? = null) {
    // Any level other than 1 or 3 maps to PRIMARY, including 0, 2 and negative values. For
    // example, bind(v, 3) gives DESTRUCTIVE with the default scale of 0.92.
    val style = when (level) {
        1 -> JisuPressStyle.SECONDARY
        3 -> JisuPressStyle.DESTRUCTIVE
        else -> JisuPressStyle.PRIMARY
    }
    // With no scale given, bind's default parameter picks the scale from the style, so both
    // branches are needed.
    if (scale != null) view.bind(style, scale) else view.bind(style)
}

/**
 * 给 View 绑定按压反馈。调用方只需说"我是哪种语义的按钮"，
 * 本函数负责缩放动画 + 三级触觉反馈（performHapticFeedback 为主，
 * Vibrator 为兜底）。同一个 View 只绑定一次。
 *
 * @param style 语义等级，默认 [JisuPressStyle.PRIMARY]
 * @param scale 按下时的缩放比例；DESTRUCTIVE 为 0.92，其余为 0.96
 * @param clipOval 是否把 View 裁剪为椭圆
 */
fun View.bind(
    style: JisuPressStyle = JisuPressStyle.PRIMARY,
    scale: Float = if (style == JisuPressStyle.DESTRUCTIVE) 0.92f else 0.96f,
    clipOval: Boolean = false,
) {
    // The tag makes binding idempotent: a later call returns here even if it passes a different
    // style or scale, so the first binding always wins.
    if (getTag(R.id.jisu_press_bound) == true) return
    setTag(R.id.jisu_press_bound, true)
    // Keeping the view clickable means its own onTouchEvent turns the touch stream into a click
    // after the listener below has seen it.
    isClickable = true
    isFocusable = true
    isHapticFeedbackEnabled = true
    // The oval is rebuilt from the view's current width and height each time the outline is
    // requested, so it follows size changes.
    if (clipOval) {
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
    }
    // A view holds a single touch listener, so this replaces any touch listener set earlier on the
    // view.
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cancelling first lets a quick re-press shrink from wherever the release
                // animation had reached, instead of queueing behind it.
                v.animate().cancel()
                v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(90)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
                // 语义等级映射到系统最接近的触感常量。
                runCatching {
                    // This is set again on every press because performHapticFeedback(int) is
                    // ignored while the view's flag is false. runCatching swallows any exception,
                    // so the scale animation and the click still happen.
                    v.isHapticFeedbackEnabled = true
                    // CONFIRM needs API 30 and CONTEXT_CLICK needs API 23; on older systems both
                    // styles share VIRTUAL_KEY.
                    val semantic = when (style) {
                        JisuPressStyle.DESTRUCTIVE ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                HapticFeedbackConstants.CONFIRM
                            else HapticFeedbackConstants.VIRTUAL_KEY
                        JisuPressStyle.SECONDARY ->
                            HapticFeedbackConstants.CLOCK_TICK
                        JisuPressStyle.PRIMARY ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                HapticFeedbackConstants.CONTEXT_CLICK
                            else HapticFeedbackConstants.VIRTUAL_KEY
                    }
                    // A false result means the system did not perform the haptic. Only then is the
                    // vibrator used, so a single press never produces both.
                    if (!v.performHapticFeedback(semantic)) {
                        // performHapticFeedback 返回 false 时退化到 Vibrator。
                        vibrateFallback(v, style)
                    }
                }
            }
            // UP and CANCEL both restore full size over 160ms. MOVE and other actions leave the
            // pressed scale as it is.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.animate().cancel()
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(160)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs and delivers the click.
        false // 让 click listener 继续消费
    }
}

/**
 * performHapticFeedback 返回 false 时的退化：直接走 Vibrator API。
 *
 * API 29+ 用预设效果（SECONDARY → EFFECT_TICK，PRIMARY → EFFECT_CLICK，
 * DESTRUCTIVE → EFFECT_HEAVY_CLICK）；更低版本用短脉冲
 * （DESTRUCTIVE 28ms，其余 12ms）。没有振动器时什么也不做。
 */
private fun vibrateFallback(view: View, style: JisuPressStyle) {
    // Any exception from looking up or driving the vibrator, for example when vibrating is not
    // permitted, is swallowed so that a press never crashes.
    runCatching {
        val ctx = view.context
        // VibratorManager exists from API 31. Earlier systems expose the Vibrator service
        // directly.
        val v: Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                ctx.getSystemService(Vibrator::class.java)
            }
        // runCatching is inline, so this return leaves vibrateFallback itself when there is no
        // usable vibrator.
        if (v == null || !v.hasVibrator()) return
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val predefined = when (style) {
                    JisuPressStyle.DESTRUCTIVE -> VibrationEffect.EFFECT_HEAVY_CLICK
                    JisuPressStyle.SECONDARY -> VibrationEffect.EFFECT_TICK
                    JisuPressStyle.PRIMARY -> VibrationEffect.EFFECT_CLICK
                }
                v.vibrate(VibrationEffect.createPredefined(predefined))
            }
            // Below API 29, PRIMARY and SECONDARY both get 12ms, so only DESTRUCTIVE feels
            // different.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                val ms = when (style) {
                    JisuPressStyle.DESTRUCTIVE -> 28L
                    JisuPressStyle.SECONDARY -> 12L
                    JisuPressStyle.PRIMARY -> 12L
                }
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            else -> {
                // Before API 26 only the duration-based vibrate(long) is available.
                @Suppress("DEPRECATION")
                v.vibrate(when (style) {
                    JisuPressStyle.DESTRUCTIVE -> 28L
                    JisuPressStyle.SECONDARY -> 12L
                    JisuPressStyle.PRIMARY -> 12L
                })
            }
        }
    }
}

/* ============================================================
   统一弹窗
   ============================================================ */

fun alert(
    context: Context,
    title: String,
    message: String,
    okText: String = "知道了",
    cancelText: String? = null,
    hint: String? = null,
    @DrawableRes iconRes: Int = R.drawable.jisu_ic_robot,
    cancelable: Boolean = true,
    onOk: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    copyText: String? = null,
): AlertDialog {
    // With a null parent, the layout's root params are dropped; Context.show sizes the window
    // instead.
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_jisu_alert, null, false)
    tintIcon(view.findViewById(R.id.dlg_icon), iconRes)
    view.findViewById<TextView>(R.id.dlg_title).text = title
    view.findViewById<TextView>(R.id.dlg_message).text = message
    // With copyText, tapping the message copies that text.
    if (copyText != null) view.findViewById<TextView>(R.id.dlg_message).setOnClickListener {
        // The dialog title is used as the clip label, and copyText rather than the shown message
        // goes on the clipboard.
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(title, copyText))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
    val hintView = view.findViewById<TextView>(R.id.dlg_hint)
    // A blank hint such as "  " is treated the same as null and hides the hint row.
    if (!hint.isNullOrBlank()) {
        hintView.visibility = View.VISIBLE
        hintView.text = hint
    } else {
        hintView.visibility = View.GONE
    }
    val okButton = view.findViewById<TextView>(R.id.dlg_ok)
    val cancelButton = view.findViewById<TextView>(R.id.dlg_cancel)
    okButton.text = okText
    // The dialog must exist before the buttons are wired, since their handlers dismiss it. show
    // also attaches press feedback to dlg_ok and dlg_cancel.
    val dialog = context.show(view, cancelable)
    okButton.setOnClickListener {
        // The dialog is dismissed before onOk runs, so a callback that opens another dialog does
        // so after this one is gone.
        dialog.dismiss()
        onOk?.invoke()
    }
    // onCancel is reached only through this button. Back or outside-touch cancelling never calls
    // it, because no cancel listener is set.
    if (!cancelText.isNullOrBlank()) {
        cancelButton.text = cancelText
        cancelButton.setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }
    } else {
        // 没有取消按钮时，确认按钮占满整行
        cancelButton.visibility = View.GONE
        // The cast requires the buttons to sit in a LinearLayout. The params are edited in place,
        // so requestLayout is what applies them.
        val layoutParams = okButton.layoutParams as LinearLayout.LayoutParams
        layoutParams.marginStart = 0
        layoutParams.weight = 1f
        okButton.requestLayout()
    }
    val scroll = view.findViewById<ScrollView>(R.id.dlg_scroll)
    // post defers the check until after layout, when scroll.height is measured. For example, at
    // density 2.75 the cap is 770px.
    scroll.post {
        // 内容过长时把滚动区高度限制在 280dp 以内
        val maxHeight = (280 * scroll.resources.displayMetrics.density).toInt()
        if (scroll.height > maxHeight) {
            scroll.layoutParams = scroll.layoutParams.also { it.height = maxHeight }
        }
    }
    return dialog
}

/**
 * The secondary text becomes alert's hint line. No copyText is passed, so the message here cannot
 * be copied.
 */
fun confirm(
    context: Context,
    title: String,
    message: String,
    okText: String,
    cancelText: String,
    secondary: String? = null,
    @DrawableRes iconRes: Int = R.drawable.jisu_ic_robot,
    onLeft: (() -> Unit)? = null,
    onRight: (() -> Unit)? = null,
    onConfirm: ((Boolean) -> Unit)? = null,
) {
    // A confirm dialog is always cancelable. The confirm button runs onLeft and onConfirm(true),
    // the second button onRight.
    alert(context, title, message, okText, cancelText, secondary, iconRes, true, { onLeft?.invoke(); onConfirm?.invoke(true) }, onRight)
}

fun form(
    context: Context,
    title: String,
    desc: String,
    okText: String,
    hint1: String,
    label1: String? = "邮箱",
    hint2: String,
    label2: String? = "验证码",
    showSend: Boolean = true,
    showField3: Boolean = false,
    field1Password: Boolean = false,
    field2Password: Boolean = false,
    onSend: ((JisuDialogs.FormBind) -> Unit)? = null,
    onSubmit: (JisuDialogs.FormBind) -> Unit,
) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_jisu_form, null, false)
    tintIcon(view.findViewById(R.id.dlg_icon), R.drawable.jisu_ic_lock)
    view.findViewById<TextView>(R.id.dlg_title).text = title
    view.findViewById<TextView>(R.id.dlg_desc).text = desc
    val field1 = view.findViewById<EditText>(R.id.form_field1)
    val field2 = view.findViewById<EditText>(R.id.form_field2)
    val field3 = view.findViewById<EditText>(R.id.form_field3)
    val sendButton = view.findViewById<TextView>(R.id.form_send)
    field1.hint = hint1
    // A null label clears the label text instead of keeping the layout's default.
    view.findViewById<TextView>(R.id.form_label1).text = label1
    field2.hint = hint2
    view.findViewById<TextView>(R.id.form_label2).text = label2
    if (field1Password) {
        // Assigning inputType replaces the field's whole type, so any flags from the layout are
        // lost for password fields.
        field1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    if (field2Password) {
        field2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    if (!showSend) {
        sendButton.visibility = View.GONE
    }
    // field3 is passed in FormBind even when it stays hidden, so onSubmit must check showField3
    // itself.
    if (showField3) {
        val label3 = view.findViewById<TextView>(R.id.form_label3)
        label3.visibility = View.VISIBLE
        label3.text = "新密码"
        field3.visibility = View.VISIBLE
        field3.hint = "新密码（至少 6 位）"
    }
    view.findViewById<TextView>(R.id.dlg_ok).text = okText
    val dialog = context.show(view, true)
    val bind = JisuDialogs.FormBind(field1, field2, field3, sendButton, dialog)
    view.findViewById<TextView>(R.id.dlg_cancel).setOnClickListener { dialog.dismiss() }
    // Submit does not dismiss the dialog. onSubmit receives the dialog inside bind and decides
    // when to close it, for example only after input passes its checks.
    view.findViewById<TextView>(R.id.dlg_ok).setOnClickListener { onSubmit(bind) }
    // Send never dismisses, so it can be tapped repeatedly while the form stays open.
    sendButton.setOnClickListener { onSend?.invoke(bind) }
}

fun list(
    context: Context,
    title: String,
    items: List<JisuDialogs.ListItem>,
    message: String? = null,
    actionText: String? = null,
    @DrawableRes iconRes: Int,
    onAction: (() -> Unit)? = null,
): AlertDialog {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_jisu_list, null, false)
    tintIcon(view.findViewById(R.id.dlg_icon), iconRes)
    view.findViewById<TextView>(R.id.dlg_title).text = title
    val messageView = view.findViewById<TextView>(R.id.dlg_message)
    if (!message.isNullOrBlank()) {
        messageView.visibility = View.VISIBLE
        messageView.text = message
    } else {
        messageView.visibility = View.GONE
    }
    val group = view.findViewById<LinearLayout>(R.id.dlg_list)
    if (items.isEmpty()) {
        val empty = TextView(context)
        // An empty list shows the message as its placeholder, or the fallback text when message is
        // null.
        empty.text = message ?: "暂无内容"
        empty.setTextColor(ContextCompat.getColor(context, R.color.jisu_text_secondary))
        empty.textSize = 13.5f
        empty.gravity = Gravity.CENTER
        empty.setPadding(8, 24, 8, 16)
        group.addView(empty)
    } else {
        val inflater = LayoutInflater.from(context)
        for (item in items) {
            // Passing group as parent with attachToRoot false gives the row LinearLayout params;
            // addView attaches it below.
            val row = inflater.inflate(R.layout.dialog_jisu_list_item, group, false)
            row.findViewById<TextView>(R.id.item_title).text = item.title
            val sub = row.findViewById<TextView>(R.id.item_sub)
            if (item.subtitle.isBlank()) {
                sub.visibility = View.GONE
            } else {
                sub.text = item.subtitle
            }
            val action = row.findViewById<TextView>(R.id.item_action)
            if (!item.actionLabel.isNullOrBlank()) {
                action.visibility = View.VISIBLE
                action.text = item.actionLabel
            }
            // Rows without onClick get no listener, and tapping a row never closes the dialog.
            if (item.onClick != null) {
                row.setOnClickListener { item.onClick?.invoke() }
            }
            group.addView(row)
        }
    }
    val dialog = context.show(view, true)
    val cancelButton = view.findViewById<TextView>(R.id.dlg_cancel)
    cancelButton.text = "关闭"
    cancelButton.setOnClickListener { dialog.dismiss() }
    val okButton = view.findViewById<TextView>(R.id.dlg_ok)
    if (!actionText.isNullOrBlank()) {
        okButton.visibility = View.VISIBLE
        okButton.text = actionText
        okButton.setOnClickListener {
            dialog.dismiss()
            onAction?.invoke()
        }
    } else {
        // 没有操作按钮时，关闭按钮占满整行
        okButton.visibility = View.GONE
        // Reassigning layoutParams applies the full-width weight and triggers a relayout.
        val layoutParams = cancelButton.layoutParams as LinearLayout.LayoutParams
        layoutParams.marginEnd = 0
        layoutParams.weight = 1f
        cancelButton.layoutParams = layoutParams
    }
    val scroll = view.findViewById<ScrollView>(R.id.dlg_scroll)
    // This works like alert's cap but allows 320dp, for example 880px at density 2.75.
    scroll.post {
        // 内容过长时把滚动区高度限制在 320dp 以内
        val maxHeight = (320 * scroll.resources.displayMetrics.density).toInt()
        if (scroll.height > maxHeight) {
            scroll.layoutParams = scroll.layoutParams.also { it.height = maxHeight }
        }
    }
    return dialog
}

/**
 * The private Context.show compiles to the same JVM signature (Context, View, Boolean), so this
 * public wrapper needs a different JVM name.
 */
@JvmName("showView")
fun show(context: Context, view: View, cancelable: Boolean): AlertDialog = context.show(view, cancelable)

private fun Context.show(view: View, cancelable: Boolean): AlertDialog {
    // setCancelable controls whether back and outside touches may close the dialog.
    val dialog = AlertDialog.Builder(this)
        .setView(view)
        .setCancelable(cancelable)
        .create()
    // 透明背景：由布局自己绘制卡片
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // 遮罩变深一点，把注意力放到弹窗上
    dialog.window?.setDimAmount(0.46f)
    // setLayout is applied after show() so the width takes effect on the shown window.
    dialog.show()
    // 宽度为屏幕的 86%
    val width = (resources.displayMetrics.widthPixels * 0.86f).toInt()
    dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    /* 统一给弹窗按钮加按压反馈：
       • 确认 / 提交 / 发送类按钮 → PRIMARY
       • 取消类按钮 → SECONDARY */
    view.findButtonLike(R.id.dlg_ok)?.bind(JisuPressStyle.PRIMARY)
    view.findButtonLike(R.id.dlg_cancel)?.bind(JisuPressStyle.SECONDARY)
    view.findButtonLike(R.id.bind_submit)?.bind(JisuPressStyle.PRIMARY)
    view.findButtonLike(R.id.bind_cancel)?.bind(JisuPressStyle.SECONDARY)
    view.findButtonLike(R.id.wd_submit)?.bind(JisuPressStyle.PRIMARY)
    view.findButtonLike(R.id.wd_cancel)?.bind(JisuPressStyle.SECONDARY)
    view.findButtonLike(R.id.form_send)?.bind(JisuPressStyle.PRIMARY)
    return dialog
}

/** 在 View 树中按 id 查找按钮，布局里没有时返回 null */
private fun View.findButtonLike(id: Int): View? {
    // findViewById searches this view and all of its descendants.
    return findViewById(id)
}

private fun tintIcon(view: ImageView, @DrawableRes resId: Int) {
    view.setImageResource(resId)
    // SRC_IN paints the brand colour over the icon's shape and keeps the drawable's alpha.
    view.setColorFilter(ContextCompat.getColor(view.context, R.color.jisu_brand), PorterDuff.Mode.SRC_IN)
}
}
