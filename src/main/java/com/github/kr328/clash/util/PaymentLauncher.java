/*
 * Turns payment URLs into absolute ones and opens them in the in-app payment web activity, with
 * relative paths resolved against DomainResolver's cached base or its fallback.
 */
package com.github.kr328.clash.util;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.github.kr328.clash.PaymentWebActivity;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class PaymentLauncher {
    public static final Regex USDT = new Regex(0, "usdt");

    // Relative pay URLs are resolved against the currently resolved domain base.
    public static String normalizePayUrl(String str) {
        String strTrim = StringsKt.trim((CharSequence) str).toString();
        if (StringsKt.startsWith(strTrim, "http://", true) || StringsKt.startsWith(strTrim, "https://", true)) {
            return strTrim;
        }
        DomainResolver.RaceResult cached = DomainResolver.cached;
        String base = cached != null ? cached.base : null;
        if (base == null) {
            base = DomainResolver.getFallbackBase();
        }
        String strTrimEnd = StringsKt.trimEnd(base, '/');
        return StringsKt.startsWith(strTrim, "/", false) ? strTrimEnd + strTrim : strTrimEnd + '/' + strTrim;
    }

    public static boolean openUsdtCashier(Context context, String str) {
        try {
            // Any Throwable from this call or from startActivity is caught and reported as false.
            CookieManager.getInstance();
            context.startActivity(new Intent(context, (Class<?>) PaymentWebActivity.class).putExtra("url", str));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
