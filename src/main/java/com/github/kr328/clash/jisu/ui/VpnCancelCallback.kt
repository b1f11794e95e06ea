/*
 * Clears the fragment's pending VPN continuation when the awaiting coroutine is cancelled.
 */
package com.github.kr328.clash.jisu.ui

class VpnCancelCallback(private val fragment: HomeFragment) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        fragment.vpnContinuation = null
    }
}
