/*
 * Acts as one no-argument function whose body is picked by classId. Each branch casts the captured
 * value to the type it expects, so a wrong pairing throws ClassCastException.
 */
package com.github.kr328.clash.jisu

import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.design.NetworkSettingsDesign
import com.github.kr328.clash.design.SettingsDesign
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.FilesProvider
import com.github.kr328.clash.service.document.Picker
import com.google.android.gms.dynamite.zzo
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning

import io.github.g00fy2.quickie.QRCodeAnalyzer
import io.github.g00fy2.quickie.QRScannerActivity

// classId selects which of the shared lambda bodies runs on the captured value
class JisuExternalSyntheticLambda0(val classId: Int, val captured: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> (captured as JisuSession).token
            1 -> UiStore(captured as BaseActivity)
            2 -> {
                (captured as SettingsDesign).requests.trySend(NetworkSettingsDesign.Request.StartAccessControlList)
                Unit
            }
            // The !! throws if the provider has no context yet.
            3 -> Picker((captured as FilesProvider).context!!)
            4 -> {
                val analyzer = captured as QRCodeAnalyzer
                val barcodeFormats = analyzer.barcodeFormats
                val options = zzo()
                // Formats are merged by bitwise OR, e.g. [1, 16] gives 1 or 16 = 17; takeLast(size
                // - 1) skips the first one, which is already stored.
                if (barcodeFormats.size > 1) {
                    // First format combined with all remaining ones
                    options.zza = barcodeFormats.first()
                    for (format in barcodeFormats.takeLast(barcodeFormats.size - 1)) {
                        options.zza = format or options.zza
                    }
                } else {
                    // A single format is used as is; an empty list yields -1.
                    options.zza = barcodeFormats.firstOrNull() ?: -1
                }
                // A failure to create the client is passed to the analyzer, and the branch returns
                // null instead of throwing.
                try {
                    BarcodeScanning.getClient(BarcodeScannerOptions(options.zza))
                } catch (e: Exception) {
                    analyzer.onFailure(e)
                    null
                }
            }
            5 -> {
                (captured as QRScannerActivity).finish()
                Unit
            }
            else -> {
                // Any classId outside 0 to 5 lands here and requires the captured value to be an
                // array.
                @Suppress("UNCHECKED_CAST")
                (captured as Array<Any?>).iterator()
            }
        }
    }
}
