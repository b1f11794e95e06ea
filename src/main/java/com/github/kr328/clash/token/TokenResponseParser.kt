/*
 * Reads success, error and message from a JSON-like body using regexes, not a JSON parser. It
 * returns null unless all three are present with the expected value types.
 */
package com.github.kr328.clash.token

object TokenResponseParser {
    /**
     * Case-insensitive, so "True" counts as true, which matches the ignoreCase check below.
     */
    private val SUCCESS_PATTERN =
        Regex("\"success\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE)

    /**
     * The capture accepts backslash escapes, so an escaped quote inside the value does not end the
     * match.
     */
    private val ERROR_PATTERN = Regex("\"error\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")

    private val MESSAGE_PATTERN = Regex("\"message\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")

    fun parseErrorPayload(body: String): TokenErrorPayload? {
        val trimmedBody = body.trim()
        if (trimmedBody.isEmpty()) {
            return null
        }

        // find takes the first occurrence anywhere in the text, whatever its nesting level.
        val successMatch = SUCCESS_PATTERN.find(trimmedBody) ?: return null
        val success = successMatch.groupValues.getOrNull(1)
            ?.equals("true", ignoreCase = true) ?: return null

        val errorMatch = ERROR_PATTERN.find(trimmedBody) ?: return null
        val error = errorMatch.groupValues.getOrNull(1)
            ?.let(::unescapeJson) ?: return null

        val messageMatch = MESSAGE_PATTERN.find(trimmedBody) ?: return null
        val message = messageMatch.groupValues.getOrNull(1)
            ?.let(::unescapeJson) ?: return null

        return TokenErrorPayload(error = error, message = message, success = success)
    }

    /**
     * Decodes only the backslash, quote, n, r and t escapes; every other escape is left as
     * written.
     */
    private fun unescapeJson(value: String): String {
        return value
            .replace("\\\\", "\\")
            .replace("\\\"", "\"")
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
    }
}
