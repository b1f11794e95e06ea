package com.github.kr328.clash.jisu.api

/**
 * server, port, protocol, password and cipher may each be null.
 */
data class LineCheck(
    val nodeId: String,
    val name: String,
    val tier: String,
    val allowed: Boolean,
    val reason: String,
    val server: String?,
    val port: Int?,
    val protocol: String?,
    val password: String?,
    val cipher: String?,
    val udp: Boolean,
)
