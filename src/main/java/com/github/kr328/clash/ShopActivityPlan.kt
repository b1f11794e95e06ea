/*
 * Holds one shop plan with its transfer quota, billing periods and optional reset price, and
 * compares plans by content rather than identity.
 */
package com.github.kr328.clash

class ShopActivityPlan(
    val id: Int,
    val name: String,
    val transferText: String,
    val transferGb: Long,
    val periods: ArrayList<ShopActivityPlanPeriod>,
    val resetPriceCents: Int?
) {
    /**
     * Returns the cents of the first period whose key matches, or null when none does; for
     * example, a period keyed "x" at 1500 gives priceFor("x") = 1500.
     */
    fun priceFor(periodKey: String): Int? = periods.firstOrNull { it.key == periodKey }?.cents

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShopActivityPlan) return false

        val plan = other
        if (id != plan.id) return false
        if (name != plan.name) return false
        if (transferText != plan.transferText) return false
        if (transferGb != plan.transferGb) return false
        if (periods != plan.periods) return false
        if (resetPriceCents != plan.resetPriceCents) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + transferText.hashCode()
        result = 31 * result + transferGb.hashCode()
        result = 31 * result + periods.hashCode()
        // A missing reset price hashes as 0, which agrees with equals treating two null reset
        // prices as equal.
        result = 31 * result + (resetPriceCents ?: 0)
        return result
    }

    override fun toString(): String {
        return "Plan(id=$id, name=$name, transferText=$transferText, transferGb=$transferGb, periods=$periods, resetPriceCents=$resetPriceCents)"
    }
}
