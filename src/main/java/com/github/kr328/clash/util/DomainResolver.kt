package com.github.kr328.clash.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Picks the API base for Updater: every candidate base is asked for the versions document at once,
 * and the first good answer wins and is cached.
 */
object DomainResolver {
    /** System property with the candidate API bases, comma separated, first one the fallback. */
    const val BASES_SETTING = "updater.api.bases"
    private const val DEFAULT_BASES = "https://api.example,https://api2.example"
    private const val VERSIONS_PATH = "/app/versions.json"

    /** A race winner: its base, its host (with port, if any) and the versions document it sent. */
    data class Winner(val base: String, val host: String, val data: JSONObject)

    @Volatile
    var cached: Winner? = null
        private set

    /** Host of the last race winner, or "" when no race was won yet. */
    @Volatile
    var lastWinnerHost: String = ""
        private set

    private fun candidates(): List<String> =
        System.getProperty(BASES_SETTING, DEFAULT_BASES).split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    fun getFallbackBase(): String = candidates().first()

    fun getFallbackHost(): String = URL(getFallbackBase()).authority

    /** Null when no candidate gave a JSON document with "apps". */
    suspend fun fetchVersionsRace(): Winner? {
        val bases = candidates()
        val answers = Channel<Winner?>(bases.size)
        // The losers are not waited for: they finish in their own scope, which is then cancelled.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        bases.forEach { base -> scope.launch { answers.send(runCatching { fetch(base) }.getOrNull()) } }
        var winner: Winner? = null
        for (i in bases.indices) {
            winner = answers.receive() ?: continue
            break
        }
        scope.cancel()
        return winner?.also {
            cached = it
            lastWinnerHost = it.host
        }
    }

    private fun fetch(base: String): Winner {
        val conn = URL(base + VERSIONS_PATH).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            data.getJSONObject("apps")
            return Winner(base, URL(base).authority, data)
        } finally {
            conn.disconnect()
        }
    }
}
