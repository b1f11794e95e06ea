// Stand-in for the app's calls into the proxy core service (see README, "Stand-ins").
package com.github.kr328.clash.util

import android.content.Context
import com.github.kr328.clash.service.CoreService
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

suspend fun <T> withClash(
    context: CoroutineContext = Dispatchers.IO,
    block: suspend IClashManager.() -> T,
): T = withContext(context) { CoreService.block() }

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T =
    withContext(Dispatchers.IO) { CoreService.block() }

/**
 * Unlike the real helper: no VPN permission check, no Intent returned.
 */
fun Context.startClashService() = CoreService.start(applicationContext)

fun Context.stopClashService() = CoreService.stop()
