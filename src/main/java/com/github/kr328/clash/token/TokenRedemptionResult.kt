/*
 * Outcome of redeeming a token. Success carries a url; every other case carries a message string
 * that describes the kind of failure.
 */
package com.github.kr328.clash.token

sealed class TokenRedemptionResult {
    data class Success(
        val url: String,
    ) : TokenRedemptionResult()

    data class InvalidFormat(
        val message: String,
    ) : TokenRedemptionResult()

    data class Expired(
        val message: String,
    ) : TokenRedemptionResult()

    data class NotFound(
        val message: String,
    ) : TokenRedemptionResult()

    data class AlreadyUsed(
        val message: String,
    ) : TokenRedemptionResult()

    data class ServerError(
        val message: String,
    ) : TokenRedemptionResult()

    /**
     * This is the only case with a default message, so it can be built with no arguments.
     */
    data class NetworkError(
        val message: String = "Unable to connect to token server",
    ) : TokenRedemptionResult()

    data class MalformedResponse(
        val message: String,
    ) : TokenRedemptionResult()
}
