/*
 * Acts on a subscription link s. classId 0 copies it to the clipboard and shows a toast; any other
 * value renders it as a QR code and shows it in a dialog. The QR path encodes with ZXing, copies
 * the resulting bit matrix into an ARGB bitmap pixel by pixel, and shows a load-failed toast
 * instead if any step throws.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.meta.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.collections.mapOf

class ShopActivitySubscribeAction(
    private val activity: ShopActivity,
    private val s: String,
    private val classId: Int,
) : Function0<Any> {

    override fun invoke(): Any {
        if (classId != 0) {
            Analytics.event("商城", "订阅二维码", null)
            val bitmap = try {
                val writer = QRCodeWriter()
                // The hints set medium error correction, a one-module quiet zone, and UTF-8 so
                // that non-ASCII characters in s encode correctly.
                val hints = mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                )
                // Requested width and height of 0 leave the size to the encoder, so the matrix has
                // one pixel per module plus the margin. The ImageView then stretches it to the
                // square view.
                val matrix = writer.encode(s, BarcodeFormat.QR_CODE, 0, 0, hints)
                val width = matrix.width
                val height = matrix.height
                val pixels = IntArray(width * height)
                for (y in 0 until height) {
                    // Pixels are stored row by row, so (x, y) sits at y * width + x. For a 29-wide
                    // matrix, pixel (3, 2) is at index 61.
                    val offset = y * width
                    for (x in 0 until width) {
                        pixels[offset + x] = if (matrix[x, y]) {
                            android.graphics.Color.BLACK
                        } else {
                            android.graphics.Color.WHITE
                        }
                    }
                }
                val bmp = android.graphics.Bitmap.createBitmap(
                    width,
                    height,
                    android.graphics.Bitmap.Config.ARGB_8888,
                )
                // The stride equals width because the pixel array has no row padding.
                bmp.setPixels(pixels, 0, width, 0, 0, width, height)
                bmp
            } catch (e: Exception) {
                null
            }

            // A null bitmap means encoding or bitmap creation threw an exception. For example, an
            // empty s is rejected by the encoder.
            if (bitmap == null) {
                activity.showToast(activity.getString(R.string.shop_load_failed), true)
            } else {
                val qrSize = activity.dp(260)
                val qrView = ImageView(activity as android.content.Context).apply {
                    setImageBitmap(bitmap)
                    layoutParams = LinearLayout.LayoutParams(qrSize, qrSize)
                }
                val content = LinearLayout(activity as android.content.Context).apply {
                    gravity = Gravity.CENTER
                    val pad = activity.dp(16)
                    setPadding(pad, pad, pad, pad)
                    addView(qrView)
                }
                AlertDialog.Builder(activity as android.content.Context)
                    .setTitle(R.string.shop_account_subscribe_qr_title)
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            return Unit
        } else {
            // This branch matches the classId 0 path of ShopActivityAccountClickListener: same
            // clipboard label, analytics event and toast.
            activity.copyToClipboard("subscribe", s)
            Analytics.event("商城", "复制订阅", null)
            activity.showToast(activity.getString(R.string.shop_url_copied), false)
            return Unit
        }
    }
}
