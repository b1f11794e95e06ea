/*
 * Describes one VIP plan with current and original price and length in days.
 */
package com.github.kr328.clash.jisu.api

data class VipPlan(
    val id: String,
    val name: String,
    val price: Double,
    val originPrice: Double,
    val days: Int,
    val recommend: Boolean,
    val dailyTip: String,
)
