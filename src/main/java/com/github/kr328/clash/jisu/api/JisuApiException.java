/*
 * Checked exception that carries a numeric code alongside its message.
 */
package com.github.kr328.clash.jisu.api;

public final class JisuApiException extends Exception {
    public final int code;

    public JisuApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
