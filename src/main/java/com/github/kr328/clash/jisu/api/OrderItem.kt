/*
 * Carries one order's status, amount and plan, with createdAt kept as text.
 */
package com.github.kr328.clash.jisu.api

data class OrderItem(
    val orderId: String,
    val status: String,
    val amount: Double,
    val planName: String,
    val createdAt: String,
)
