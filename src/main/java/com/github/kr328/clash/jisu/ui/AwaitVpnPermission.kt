/*
 * Suspends on the VPN permission launcher until the stored result callback resumes it; cancelling
 * clears that stored callback.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun HomeFragment.awaitVpnPermission(intent: Intent): Boolean = suspendCancellableCoroutine { cont ->
    vpnContinuation = VpnResultCallback(cont)
    cont.invokeOnCancellation(VpnCancelCallback(this@awaitVpnPermission))
    vpnPermission.launch(intent)
}
