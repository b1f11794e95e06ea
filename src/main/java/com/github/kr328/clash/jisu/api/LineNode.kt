/*
 * Describes one selectable line with tier, latency and load; unlike LineCheck, port is non-null
 * here.
 */
package com.github.kr328.clash.jisu.api

data class LineNode(
    val id: String,
    val name: String,
    val tier: String,
    val latency: Int,
    val smooth: Boolean,
    val server: String?,
    val port: Int,
    val protocol: String?,
    val udp: Boolean,
    val canSelect: Boolean,
    val recommended: Boolean,
    val onlineCount: Int,
    val totalNodes: Int,
    val hostType: String,
    val currentLoad: Int,
    val rate: String,
)
