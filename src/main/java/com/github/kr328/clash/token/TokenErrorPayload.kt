/*
 * Fields that TokenResponseParser pulls out of a body; none of them is optional.
 */
package com.github.kr328.clash.token

data class TokenErrorPayload(
    val success: Boolean,
    val error: String,
    val message: String,
)
