/*
 * Holds the result of checking one node: whether it is allowed and why, with nullable connection
 * details.
 */
package com.github.kr328.clash.jisu.api

data class LineCheck(
    @JvmField val nodeId: String,
    @JvmField val name: String,
    @JvmField val tier: String,
    @JvmField val allowed: Boolean,
    @JvmField val reason: String,
    @JvmField val server: String?,
    @JvmField val port: Int?,
    @JvmField val protocol: String?,
    @JvmField val password: String?,
    @JvmField val cipher: String?,
    @JvmField val udp: Boolean,
)
