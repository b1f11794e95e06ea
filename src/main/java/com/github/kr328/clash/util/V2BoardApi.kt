package com.github.kr328.clash.util

class V2BoardApi {
    /**
     * Immutable order record; data class supplies equals, hashCode and copy.
     */
    data class Order(
        val tradeNo: String,
        val planName: String,
        val period: String,
        val totalAmount: Int,
        val status: Int,
        val createdAt: Long
    )

}
