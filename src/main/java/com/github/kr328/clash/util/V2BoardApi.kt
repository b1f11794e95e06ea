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

    /** A non-2xx answer; status is the HTTP status. */
    class ApiException(val status: Int, message: String) : Exception(message)

    /** authData is the Authorization value for later calls. */
    data class AuthResult(val authData: String, val token: String, val email: String)

    /** type 1 opens url as a page. */
    data class CheckoutResult(val type: Int, val url: String)

    data class Coupon(val id: Int, val type: Int, val value: Int, val code: String, val name: String)

    /** Amounts are in cents. */
    data class OrderDetail(
        val tradeNo: String,
        val totalAmount: Int,
        val discountAmount: Int,
        val surplusAmount: Int,
        val balanceAmount: Int,
    )

    data class PaymentMethod(val id: Int, val name: String)

    /** totalBytes is -1 when unknown; expiredAt, planId and resetDay are null when unset. */
    data class UserInfo(
        val email: String,
        val balanceCents: Int,
        val usedBytes: Long,
        val totalBytes: Long,
        val expiredAt: Long?,
        val planId: Int?,
        val resetDay: Int?,
    )

}
