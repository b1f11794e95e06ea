/*
 * Keeps a login token, a stored user object, pending codes, a proxy mode, a selected node id and
 * one cached line-check result in a private SharedPreferences file named "jisu_session". Values
 * are read back on each call, and most getters turn blank strings into null so callers only test
 * for null. saveUser writes the user JSON and the token in one edit. saveCachedLineCheck and
 * loadCachedLineCheck round-trip a LineCheck through a JSON string kept under a single key.
 */
package com.github.kr328.clash.jisu;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.kr328.clash.jisu.api.LineCheck;

import org.json.JSONObject;

/**
 * 本地保存 token / 邀请码（SharedPreferences），并做节点检测的轻量缓存。
 */
public final class JisuSession {

    /**
     * Public, so other code can write keys directly and bypass the blank-to-null handling of the
     * getters.
     */
    public final SharedPreferences prefs;

    public JisuSession(Context context) {
        // Taking the application context keeps this store from holding on to an Activity passed
        // in.
        prefs = context.getApplicationContext().getSharedPreferences("jisu_session", Context.MODE_PRIVATE);
    }

    public String getToken() {
        // An absent or blank token reads as null; for example "  " gives null.
        String t = prefs.getString("token", null);
        if (t == null || kotlin.text.StringsKt.isBlank(t)) return null;
        return t;
    }

    public boolean isLoggedIn() {
        // getToken already maps blank to null, so this is true exactly when a non-blank token is
        // stored.
        String t = getToken();
        return !(t == null || kotlin.text.StringsKt.isBlank(t));
    }

    public String getPendingInviteCode() {
        // Same blank-to-null rule as getToken.
        String c = prefs.getString("pending_invite_code", null);
        if (c == null || kotlin.text.StringsKt.isBlank(c)) return null;
        return c;
    }

    public String getPendingBindCode() {
        String b = prefs.getString("pending_bind_code", null);
        if (b == null || kotlin.text.StringsKt.isBlank(b)) return null;
        return b;
    }

    public String getMode() {
        // Falls back to "smart" when the key is absent; unlike the other getters, a stored empty
        // string is returned unchanged.
        String m = prefs.getString("proxy_mode", "smart");
        if (m == null) return "smart";
        return m;
    }

    public void setMode(String mode) {
        // apply() commits to disk asynchronously, but the new value is visible to later reads at
        // once.
        prefs.edit().putString("proxy_mode", mode).apply();
    }

    public String getSelectedNodeId() {
        return prefs.getString("node_id", null);
    }

    public LineCheck loadCachedLineCheck() {
        // A missing key or any failure while parsing or building the result yields null rather
        // than an exception.
        String json = prefs.getString("cached_line_check", null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // optString gives "" for absent keys, so nodeId, name, tier and reason come back as ""
            // while blank server, protocol, password and cipher are turned into null below.
            String nodeId = o.optString("nodeId");
            String name = o.optString("name");
            String tier = o.optString("tier");
            // allowed and udp default to true when absent.
            boolean allowed = o.optBoolean("allowed", true);
            String reason = o.optString("reason");
            String server = o.optString("server");
            if (server == null || kotlin.text.StringsKt.isBlank(server)) server = null;
            // isNull is true for both a missing key and an explicit JSON null, so either reads
            // back as a null port, while {"port":443} gives 443.
            Integer port = o.isNull("port") ? null : o.optInt("port");
            String protocol = o.optString("protocol");
            if (protocol == null || kotlin.text.StringsKt.isBlank(protocol)) protocol = null;
            String password = o.optString("password");
            if (password == null || kotlin.text.StringsKt.isBlank(password)) password = null;
            String cipher = o.optString("cipher");
            if (cipher == null || kotlin.text.StringsKt.isBlank(cipher)) cipher = null;
            boolean udp = o.optBoolean("udp", true);
            return new LineCheck(nodeId, name, tier, allowed, reason, server, port,
                    protocol, password, cipher, udp);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public void saveCachedLineCheck(LineCheck r) {
        try {
            // put with a null value removes the key, so null string fields are simply left out,
            // and port is written as JSONObject.NULL to keep the key present.
            JSONObject o = new JSONObject()
                    .put("nodeId", r.nodeId)
                    .put("name", r.name)
                    .put("tier", r.tier)
                    .put("allowed", r.allowed)
                    .put("reason", r.reason)
                    .put("server", r.server)
                    .put("port", r.port != null ? r.port : JSONObject.NULL)
                    .put("protocol", r.protocol)
                    .put("password", r.password)
                    .put("cipher", r.cipher)
                    .put("udp", r.udp);
            prefs.edit().putString("cached_line_check", o.toString()).apply();
        } catch (Throwable e) {
            // A JSONException from put, or a NullPointerException when r is null, is rethrown
            // unchanged without a throws clause.
            throw sneakyThrow(e);
        }
    }

    public JSONObject userJson() {
        String raw = prefs.getString("user_json", null);
        // Absent or unparseable stored JSON gives null.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit().putString("user_json", user.toString());
        // A user object with no token or a blank one keeps the stored token. For example,
        // {"name":"a"} with stored token "t1" leaves "t1".
        String t = user.optString("token");
        if (t == null || kotlin.text.StringsKt.isBlank(t)) t = null;
        // getToken is read before apply, so it returns the previous token.
        editor.putString("token", t != null ? t : getToken()).apply();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased unchecked cast lets any Throwable through, and the RuntimeException return
        // type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
