/*
 * Wraps a JSON-over-HTTP backend and maps its replies to JSON objects or typed models such as
 * LineNode, VipPlan and InviteInfo. Every public call funnels into requestRaw, which sends the
 * request on the IO dispatcher and parses the reply. unwrapOrThrow then turns any nonzero "code"
 * into a JisuApiException, and unwrapData picks out the "data" payload. tokenProvider is read on
 * each authenticated request, so a new token takes effect on the next call without rebuilding the
 * object.
 */
package com.github.kr328.clash.jisu.api

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * tokenProvider may return null or blank, and then requests go out with no token headers at all.
 */
class JisuApi(val tokenProvider: () -> String?) {

    /**
     * If "data" is missing or JSON null, this returns an empty object, so callers' opt* reads fall
     * back to their defaults. If "data" is any other non-object type, such as an array, the whole
     * envelope comes back, which is why the list endpoints read "data" themselves.
     */
    private fun unwrapData(json: JSONObject): JSONObject {
        unwrapOrThrow(json)
        return when (val d = json.opt("data")) {
            is JSONObject -> d
            null, JSONObject.NULL -> JSONObject()
            else -> json
        }
    }

    private fun unwrapOrThrow(json: JSONObject) {
        // A reply with no "code" counts as a failure here (-1). In requestRaw the same missing
        // field defaults to 0.
        val code = json.optInt("code", -1)
        if (code != 0) {
            throw JisuApiException(code, json.optString("message", "请求失败"))
        }
    }

    suspend fun login(account: String, password: String): JSONObject =
        post("/auth/login.php", JSONObject().put("account", account).put("password", password), auth = false)

    suspend fun register(
        email: String, password: String, code: String, invite: String?,
    ): JSONObject {
        val b = JSONObject().put("email", email).put("password", password).put("code", code)
        // A null or blank invite leaves the key out of the body entirely instead of sending an
        // empty string.
        if (!invite.isNullOrBlank()) b.put("inviteCode", invite)
        return post("/auth/register.php", b, auth = false)
    }

    suspend fun sendCode(email: String, scene: String): JSONObject =
        post("/auth/send_code.php", JSONObject().put("email", email).put("scene", scene), auth = false)

    suspend fun userInfo(): JSONObject = request("GET", "/user/info.php")

    /**
     * Reads "list" from inside the data object. planName falls back to vipType only when planId is
     * blank or absent.
     */
    suspend fun userOrders(): List<OrderItem> {
        val json = request("GET", "/user/orders.php")
        val arr = json.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            OrderItem(
                orderId = o.optString("orderId"),
                status = o.optString("status"),
                amount = o.optDouble("amount", 0.0),
                planName = o.optString("planId").ifBlank { o.optString("vipType") },
                createdAt = o.optString("createdAt"),
            )
        }
    }

    suspend fun fetchLineList(): List<LineNode> {
        // Here "data" is a JSON array, so unwrapData would hand back the envelope. The code is
        // checked explicitly and the array is read directly instead.
        val json = requestRaw("GET", "/line/list.php", auth = true)
        unwrapOrThrow(json)
        val arr = json.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing fields take permissive defaults: tier "free", and smooth, udp and canSelect
            // true. A blank server or protocol becomes null rather than an empty string.
            LineNode(
                id = o.optString("id"),
                name = o.optString("name"),
                tier = o.optString("tier", "free"),
                latency = o.optInt("latency", 0),
                smooth = o.optBoolean("smooth", true),
                server = o.optString("server").takeIf { it.isNotBlank() },
                port = o.optInt("port", 0),
                protocol = o.optString("protocol").takeIf { it.isNotBlank() },
                udp = o.optBoolean("udp", true),
                canSelect = o.optBoolean("canSelect", true),
                recommended = o.optBoolean("recommended", false),
                onlineCount = o.optInt("onlineCount", 0),
                totalNodes = o.optInt("totalNodes", 0),
                hostType = o.optString("hostType"),
                currentLoad = o.optInt("currentLoad", 0),
                rate = o.optString("rate"),
            )
        }
    }

    suspend fun checkLine(nodeId: String): LineCheck {
        val json = post("/line/check.php", JSONObject().put("nodeId", nodeId), auth = true)
        // server is kept only when "allowed" is true, so a denied node yields null even if the
        // reply includes an address. port is null when absent or JSON null, rather than 0.
        return LineCheck(
            nodeId = json.optString("nodeId", nodeId),
            name = json.optString("name"),
            tier = json.optString("tier"),
            allowed = json.optBoolean("allowed", false),
            reason = json.optString("reason"),
            server = json.optString("server").takeIf { it.isNotBlank() && json.optBoolean("allowed") },
            port = if (json.has("port") && !json.isNull("port")) json.optInt("port") else null,
            protocol = json.optString("protocol").takeIf { it.isNotBlank() },
            password = json.optString("password").takeIf { it.isNotBlank() },
            cipher = json.optString("cipher").takeIf { it.isNotBlank() },
            udp = json.optBoolean("udp", true),
        )
    }

    suspend fun vipPlans(): List<VipPlan> {
        val json = requestRaw("GET", "/vip/plans.php", auth = false)
        unwrapOrThrow(json)
        val arr = json.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Accepts both camelCase and snake_case keys. recommend is true for a boolean true or
            // for the integer 1, because optBoolean reads 1 as false. originPrice tries
            // originPrice, then origin_price, then 0.0.
            VipPlan(
                id = o.optString("id").ifBlank { o.optString("planId") },
                name = o.optString("name"),
                price = o.optDouble("price", 0.0),
                originPrice = o.optDouble("originPrice", o.optDouble("origin_price", 0.0)),
                days = o.optInt("days"),
                recommend = o.optBoolean("recommend") || o.optInt("recommend") == 1,
                dailyTip = o.optString("dailyTip").ifBlank { o.optString("daily_tip") },
            )
        }
    }

    suspend fun payChannels(): List<PayChannel> {
        val json = requestRaw("GET", "/vip/pay_channels.php", auth = false)
        unwrapOrThrow(json)
        val arr = json.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PayChannel(id = o.optString("id"), name = o.optString("name"), type = o.optString("type"))
        }
    }

    /**
     * orderId is URL-encoded, so characters such as & cannot break the query string. sync=1 is
     * always sent.
     */
    suspend fun orderStatus(orderId: String): JSONObject =
        request("GET", "/vip/order_status.php?orderId=${URLEncoder.encode(orderId, "UTF-8")}&sync=1")

    /**
     * pathHealth, appVersion and serviceNotice are all unauthenticated and return the unwrapped
     * data object.
     */
    suspend fun pathHealth(): JSONObject =
        unwrapData(requestRaw("GET", "/line/path_health.php", auth = false))

    suspend fun appVersion(versionCode: Int): JSONObject =
        unwrapData(
            requestRaw("GET", "/app/version.php?platform=android&versionCode=$versionCode&channel=cmfa", auth = false)
        )

    suspend fun serviceNotice(): JSONObject =
        unwrapData(requestRaw("GET", "/app/notice.php", auth = false))

    suspend fun clientLog(
        message: String,
        tag: String,
        code: String = "",
        detail: JSONObject? = null,
    ): JSONObject {
        // message is cut to its first 2000 characters. The level is always "error", and the
        // version fields repeat the values sent in the X-App-Version header.
        val b = JSONObject().put("message", message.take(2000)).put("tag", tag).put("level", "error")
            .put("appVersion", "2.0.20").put("versionCode", 20020)
            .put("platform", "android")
        if (code.isNotBlank()) b.put("code", code)
        if (detail != null) b.put("detail", detail)
        // Logs are sent with a token only when one exists, so a logged-out client can still report
        // errors.
        return post("/app/client_log.php", b, auth = !tokenProvider().isNullOrBlank())
    }

    /**
     * Checks the code itself, with its own default message. A missing data object yields an empty
     * map instead of an error.
     */
    suspend fun probeLatency(): Map<String, Int> {
        val json = requestRaw("GET", "/line/latency.php", auth = false)
        val code = json.optInt("code", -1)
        if (code != 0) throw JisuApiException(code, json.optString("message", "测速失败"))
        val data = json.optJSONObject("data") ?: return emptyMap()
        val arr = data.optJSONArray("list") ?: JSONArray()
        // A linked map keeps the server's order. A duplicate id keeps its last latency, and a
        // missing latency is stored as -1.
        val out = linkedMapOf<String, Int>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out[o.optString("id")] = o.optInt("latency", -1)
        }
        return out
    }

    suspend fun inviteInfo(): InviteInfo {
        // request has already thrown on a nonzero code. rewardMinutes defaults to 60 and
        // lifetimeThreshold to 18 when absent.
        val json = request("GET", "/invite/info.php")
        // InviteInfo is a Java class, so its arguments go by position: bound, inviteCount,
        // inviteCode, shareUrl, rewardMinutes, lifetimeThreshold, rewardClaimed, rules.
        return InviteInfo(
            json.optBoolean("bound"),
            json.optInt("inviteCount"),
            json.optString("inviteCode"),
            json.optString("shareUrl"),
            json.optInt("rewardMinutes", 60),
            json.optInt("lifetimeThreshold", 18),
            json.optBoolean("rewardClaimed"),
            (json.optJSONArray("rules") ?: JSONArray()).let { a ->
                ArrayList((0 until a.length()).map { a.getString(it) })
            },
        )
    }

    suspend fun contentPage(key: String): ContentPage {
        val json = request("GET", "/content/page.php?key=${URLEncoder.encode(key, "UTF-8")}")
        return ContentPage(
            key = json.optString("key", key),
            title = json.optString("title"),
            content = json.optString("content"),
        )
    }

    suspend fun rewardList(): Pair<List<RewardItem>, Long> {
        val json = request("GET", "/reward/list.php")
        val arr = json.optJSONArray("list") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RewardItem(
                id = o.optString("id").ifBlank { o.optInt("id").toString() },
                type = o.optString("type"),
                title = o.optString("title"),
                minutes = o.optInt("minutes"),
                status = o.optString("status"),
            )
        }
        // freeExpireAt is 0 when missing, and is returned as the second element of the pair.
        return items to json.optLong("freeExpireAt", 0)
    }

    // Internals

    suspend fun post(path: String, body: JSONObject, auth: Boolean): JSONObject =
        unwrapData(requestRaw("POST", path, body, auth))

    /**
     * Always authenticated and bodyless. The path must already carry any query string, encoded.
     */
    suspend fun request(method: String, path: String): JSONObject =
        unwrapData(requestRaw(method, path))

    // Runs on the IO dispatcher; error responses are still read and parsed as JSON.
    private suspend fun requestRaw(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The base address comes from the BASE_SETTING system property, with a built-in default.
        // path is appended directly, so it must start with "/".
        val conn = (URL(System.getProperty(BASE_SETTING, "https://backend.example/api") + path).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Version", "2.0.20")
            conn.setRequestProperty("X-Platform", "android")
            if (auth) {
                val token = tokenProvider()
                if (!token.isNullOrBlank()) {
                    conn.setRequestProperty("X-Token", token)
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
            }
            conn.doInput = true
            if (body != null) {
                conn.doOutput = true
                // The writer is closed before responseCode is read, so the whole body has been
                // flushed by the time the request completes.
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
            }
            // Non-2xx replies are read from errorStream, so a server error message in JSON still
            // reaches the exception. errorStream can be null, which leads to empty text and the
            // blank check below.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty body is reported with the HTTP status as its code. For example, a 502 with
            // no body throws code 502.
            if (text.isBlank()) throw JisuApiException(conn.responseCode, "空响应")
            // A non-JSON body, such as an HTML error page, makes this constructor throw
            // JSONException rather than JisuApiException.
            val json = JSONObject(text)
            // The default of 0 means only an explicit body code of 401 triggers the auth branch.
            // Other nonzero codes are left for unwrapOrThrow.
            val c = json.optInt("code", 0)
            // HTTP 401, HTTP 403 and body code 401 are all reported as code 401, so callers test
            // for a single value to detect an expired session.
            if (conn.responseCode == 401 || conn.responseCode == 403 || c == 401) {
                throw JisuApiException(401, json.optString("message", "登录已过期，请重新登录"))
            }
            json
        } finally {
            // In finally, so the connection is released whether the request returns or throws.
            conn.disconnect()
        }
    }

    companion object {
        /** System property that points the API at another base address (the stand-in server in tests). */
        const val BASE_SETTING = "jisu.api.base"
    }
}
