package com.github.kr328.clash.jisu;

import android.net.Uri;

/**
 * 从邀请链接中取邀请码：先看查询参数 code / invite / promo，再看 invite 主机下的最后一段路径。
 */
public abstract class JisuConfig {

    public static String inviteCodeFromUri(Uri uri) {
        if (uri == null) return null;
        String[] keys = {"code", "invite", "promo"};
        // only the first parameter that is present counts, even if it is blank
        String v = null;
        for (String key : keys) {
            v = uri.getQueryParameter(key);
            if (v != null) break;
        }
        // Only the first present key is read, so a blank "code" stops the search and the path is
        // tried instead.
        if (v != null && !kotlin.text.StringsKt.isBlank(v)) return v;
        if ("invite".equalsIgnoreCase(uri.getHost())) {
            String seg = android.text.TextUtils.isEmpty(uri.getLastPathSegment())
                    ? "" : kotlin.text.StringsKt.trim(uri.getLastPathSegment()).toString();
            // A bare invite-host link whose last segment is "invite" gives no code.
            if (!kotlin.text.StringsKt.isBlank(seg) && !seg.equals("invite")) return seg;
        }
        return null;
    }
}
