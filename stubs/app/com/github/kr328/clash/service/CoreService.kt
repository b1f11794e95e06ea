// Stand-in for the proxy core service (a device-level VPN engine that can't run here; see README,
// "Stand-ins"). It keeps the state the app drives: profiles and the config each one imported, the
// active profile, started/stopped (told to Remote.broadcasts and its observers) and the traffic
// counters. It forwards no traffic, so the counters stay at what it has accounted.
package com.github.kr328.clash.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.kr328.clash.core.util.packTraffic
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CoreService : IClashManager, IProfileManager {
    /** Where FilesProvider keeps each profile's received files: `<dir>/<uuid>/config.yaml`. */
    @Volatile
    var filesDir: File? = null

    private val profiles = ConcurrentHashMap<UUID, Profile>()
    private val configs = ConcurrentHashMap<UUID, String>()

    @Volatile
    var active: Profile? = null
        private set

    @Volatile
    var uploaded = 0L

    @Volatile
    var downloaded = 0L

    /** The imported config of a profile, or null when none was imported. */
    fun config(uuid: UUID): String? = configs[uuid]

    override suspend fun create(type: Profile.Type, name: String): UUID {
        val uuid = UUID.randomUUID()
        profiles[uuid] = Profile(uuid, name, type, imported = false)
        return uuid
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long, callback: Any?) {
        val p = profiles[uuid] ?: error("profile $uuid not found")
        profiles[uuid] = p.copy(name = name)
    }

    override suspend fun commit(uuid: UUID, callback: Any?) {
        val p = profiles[uuid] ?: error("profile $uuid not found")
        // A missing or empty config.yaml is not imported.
        val file = filesDir?.let { File(it, "$uuid/config.yaml") }
        val text = file?.takeIf { it.isFile }?.readText().orEmpty()
        if (text.isBlank()) return
        configs[uuid] = text
        profiles[uuid] = p.copy(imported = true)
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? = profiles[uuid]

    override suspend fun setActive(profile: Profile) {
        val p = profiles[profile.uuid]?.takeIf { it.imported } ?: error("profile ${profile.uuid} not imported")
        active = p
        notify { it.onProfileChanged() }
    }

    override fun queryTrafficTotal(): Long = (packTraffic(uploaded) shl 32) or packTraffic(downloaded)

    /** Starts with the active profile; without one the service stops at once with the cause. */
    fun start(context: Context) {
        if (active == null) {
            notify { it.onStopped("no active profile") }
            return
        }
        if (Remote.broadcasts.clashRunning) return
        uploaded = 0
        downloaded = 0
        Remote.broadcasts.clashRunning = true
        notify { it.onStarted() }
    }

    fun stop() {
        if (!Remote.broadcasts.clashRunning) return
        Remote.broadcasts.clashRunning = false
        notify { it.onStopped(null) }
    }

    private fun notify(event: (com.github.kr328.clash.remote.Broadcasts.Observer) -> Unit) {
        Handler(Looper.getMainLooper()).post { Remote.broadcasts.receivers.forEach(event) }
    }
}
