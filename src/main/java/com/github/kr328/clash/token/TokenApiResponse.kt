/*
 * Transport outcome: an HTTP status with its body, or the IOException that stopped the request.
 */
package com.github.kr328.clash.token

import java.io.IOException

sealed class TokenApiResponse {
    data class Http(
        val statusCode: Int,
        val body: String,
    ) : TokenApiResponse()

    data class NetworkFailure(
        val exception: IOException,
    ) : TokenApiResponse()
}
