package com.github.kr328.clash.jisu.ui

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

// Resumes the pending VPN permission request with the user's answer.
class VpnResultCallback(private val cont: CancellableContinuation<Boolean>) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // Only an active continuation is resumed, so a late or repeated result is dropped.
        if (cont.isActive) cont.resume(result)
    }
}
