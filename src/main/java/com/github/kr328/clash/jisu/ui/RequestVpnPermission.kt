/*
 * Launches the VPN permission intent and suspends until vpnContinuation is invoked with a Boolean;
 * cancellation clears that callback.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun HomeFragment.requestVpnPermission(intent: Intent): Boolean =
    suspendCancellableCoroutine { cont ->
        vpnContinuation = { ok -> if (cont.isActive) cont.resume(ok) }
        cont.invokeOnCancellation { vpnContinuation = null }
        vpnPermission.launch(intent)
    }
