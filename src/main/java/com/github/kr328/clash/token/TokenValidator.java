/*
 * Exposes a singleton instance and a Kotlin Regex matching strings of exactly nine digits.
 */
package com.github.kr328.clash.token;

import kotlin.text.Regex;

public final class TokenValidator {
    public static final TokenValidator INSTANCE = new TokenValidator();
    public static final Regex REGEX_9_DIGITS = new Regex("^[0-9]{9}$");
}
