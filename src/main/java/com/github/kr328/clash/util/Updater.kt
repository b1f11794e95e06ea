/*
 * Wraps an HTTP JSON account, order and payment API and an app version check in one singleton.
 * Every API call builds its URL from getAPI_ROOT and sends it through get or post. readResponse
 * then turns the body into a JSONObject, or throws ApiException on a non-2xx status. The public
 * methods copy fields from the "data" member into the V2BoardApi result types. The user/ endpoints
 * send an authData string, such as the one login or register return in AuthResult, as the
 * Authorization header. checkUpdate runs on the IO dispatcher, takes version JSON from
 * DomainResolver, points Analytics at the race winner and compares version strings to pick an
 * UpdateType.
 */
package com.github.kr328.clash.util

import android.os.Build
import android.util.Log

import com.github.kr328.clash.util.V2BoardApi.ApiException
import com.github.kr328.clash.util.V2BoardApi.AuthResult
import com.github.kr328.clash.util.V2BoardApi.CheckoutResult
import com.github.kr328.clash.util.V2BoardApi.Coupon
import com.github.kr328.clash.util.V2BoardApi.Order
import com.github.kr328.clash.util.V2BoardApi.OrderDetail
import com.github.kr328.clash.util.V2BoardApi.PaymentMethod
import com.github.kr328.clash.util.V2BoardApi.UserInfo

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object Updater {
    private const val TAG = "Updater"

    // 版本检查结果：强制更新 / 提醒升级 / 无需更新
    enum class UpdateType {
        FORCE,
        REMIND,
        NONE,
    }

    /**
     * Holds the version strings and the resolved download URL; checkUpdate attaches it to the
     * result only when an update is due.
     */
    data class AppInfo(
        val latest: String,
        val minimum: String,
        val remind: String,
        val download: String,
        val changelog: String = "",
    )

    /**
     * The defaults mean no update and no shop, which is what checkUpdate returns on any failure or
     * missing data.
     */
    data class CheckResult(
        val type: UpdateType = UpdateType.NONE,
        val info: AppInfo? = null,
        val showShop: Boolean = false
    )
    /**
     * Missing fields inside data fall back to zero, empty, or the code that was sent, but a
     * response with no data object throws JSONException.
     */
    fun checkCoupon(planId: Int, authData: String, code: String): Coupon {
        val body = JSONObject().apply {
            put("code", code)
            put("plan_id", planId)
        }
        val resp = post("${getAPI_ROOT()}/user/coupon/check", body, authData)
        val data = resp.getJSONObject("data")
        return Coupon(
            id    = data.optInt("id", 0),
            type  = data.optInt("type", 0),
            value = data.optInt("value", 0),
            code  = data.optString("code", code),
            name  = data.optString("name", ""),
        )
    }

    /**
     * Recomputed on every call, so a new DomainResolver.cached base applies to the next request;
     * with nothing cached the fallback base is used, and the path suffix is appended either way.
     */
    fun getAPI_ROOT(): String =
        (DomainResolver.cached?.base ?: DomainResolver.getFallbackBase()) + "/cdn/aliyun"

    /**
     * Amounts are read as ints, with 0 for any missing field; tradeNo is echoed from the argument,
     * not read from the response.
     */
    fun getOrderDetail(authData: String, tradeNo: String): OrderDetail {
        val resp = get("${getAPI_ROOT()}/user/order/detail?trade_no=$tradeNo", authData)
        val data = resp.getJSONObject("data")
        return OrderDetail(
            tradeNo        = tradeNo,
            totalAmount    = data.optInt("total_amount", 0),
            discountAmount = data.optInt("discount_amount", 0),
            surplusAmount  = data.optInt("surplus_amount", 0),
            balanceAmount  = data.optInt("balance_amount", 0),
        )
    }

    /**
     * auth_data is required, since getString throws if it is absent, while token defaults to
     * empty; the result's email is the one passed in.
     */
    fun login(email: String, password: String): AuthResult {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val resp = post("${getAPI_ROOT()}/passport/auth/login", body, null)
        val data = resp.getJSONObject("data")
        return AuthResult(
            authData = data.getString("auth_data"),
            token    = data.optString("token", ""),
            email    = email
        )
    }

    fun register(email: String, password: String, emailCode: String?): AuthResult {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            // null, empty and whitespace-only codes all leave email_code out of the body.
            if (!emailCode.isNullOrBlank()) put("email_code", emailCode)
        }
        val resp = post("${getAPI_ROOT()}/passport/auth/register", body, null)
        val data = resp.getJSONObject("data")
        return AuthResult(
            authData = data.getString("auth_data"),
            token    = data.optString("token", ""),
            email    = email
        )
    }

    /**
     * Returns nothing; a failure shows up only as an exception from post or readResponse.
     */
    fun resetPassword(email: String, emailCode: String, password: String) {
        val body = JSONObject().apply {
            put("email", email)
            put("email_code", emailCode)
            put("password", password)
        }
        post("${getAPI_ROOT()}/passport/auth/forget", body, null)
    }

    fun sendEmailVerify(email: String) {
        val body = JSONObject().apply { put("email", email) }
        post("${getAPI_ROOT()}/passport/comm/sendEmailVerify", body, null)
    }

    fun fetchOrders(authData: String): ArrayList<Order> {
        val resp = get("${getAPI_ROOT()}/user/order/fetch", authData)
        val data = resp.getJSONArray("data")
        // Each order must carry trade_no or getString throws; the plan name comes from a nested
        // plan object and is empty when that object is absent.
        return (0 until data.length()).map { data.getJSONObject(it) }.map { obj ->
            Order(
                tradeNo     = obj.getString("trade_no"),
                planName    = obj.optJSONObject("plan")?.optString("name", "") ?: "",
                period      = obj.optString("period", ""),
                totalAmount = obj.optInt("total_amount", 0),
                status      = obj.optInt("status", 0),
                createdAt   = obj.optLong("created_at", 0),
            )
        }.let { ArrayList(it) }
    }

    fun getPaymentMethods(authData: String): ArrayList<PaymentMethod> {
        val resp = get("${getAPI_ROOT()}/user/order/getPaymentMethod", authData)
        val data = resp.getJSONArray("data")
        val result = ArrayList<PaymentMethod>()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            result.add(
                PaymentMethod(
                    id   = item.getInt("id"),
                    name = item.getString("name"),
                )
            )
        }
        return result
    }

    fun cancelOrder(authData: String, tradeNo: String) {
        val body = JSONObject().apply { put("trade_no", tradeNo) }
        post("${getAPI_ROOT()}/user/order/cancel", body, authData)
    }

    fun checkout(methodId: Int, authData: String, tradeNo: String): CheckoutResult {
        val body = JSONObject().apply {
            put("trade_no", tradeNo)
            put("method", methodId)
        }
        val resp = post("${getAPI_ROOT()}/user/order/checkout", body, authData)
        // data 为对象时取其 type/data，否则直接把 data 当作 URL
        return try {
            val data = resp.getJSONObject("data")
            CheckoutResult(type = data.getInt("type"), url = data.getString("data"))
        } catch (e: Exception) {
            // Reached when data is not an object or lacks type or data; type 1 is used with data
            // read as a string, so a plain string "x" gives CheckoutResult(1, "x").
            CheckoutResult(type = 1, url = resp.optString("data", ""))
        }
    }

    /**
     * Public, unlike post; both send the same headers and 10-second connect and read timeouts, and
     * authData goes into Authorization as-is, with no scheme prefix.
     */
    fun get(url: String, authData: String?): JSONObject {
        Log.d("V2BoardApi", "GET $url")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-Skin", "app")  // 标识客户端来源
            if (authData != null) setRequestProperty("Authorization", authData)
            connectTimeout = 10000
            readTimeout = 10000
        }
        return readResponse(conn)
    }

    private fun post(url: String, body: JSONObject, authData: String?): JSONObject {
        Log.d("V2BoardApi", "POST $url")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-Skin", "app")  // 标识客户端来源
            if (authData != null) setRequestProperty("Authorization", authData)
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
        }
        // The body must be written before readResponse, because reading responseCode sends the
        // request, after which the output stream can no longer be used; use closes the writer so
        // the body is flushed.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { osw ->
            osw.write(body.toString())
        }
        return readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): JSONObject {
        val status = conn.responseCode
        // Non-2xx bodies come from errorStream, which can be null; a null stream becomes "{}" so
        // the status check below still runs.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
        // 响应体可能含登录凭据，不写入日志
        Log.d("V2BoardApi", "Response $status")
        // A body that is not a JSON object makes this constructor throw JSONException before the
        // status check, so such an error page surfaces as JSONException rather than ApiException.
        val json = JSONObject(text)
        if (status !in 200..299) {
            // For example, a 403 whose body has no message gives ApiException(403, "HTTP 403").
            throw ApiException(status, json.optString("message", "HTTP $status"))
        }
        return json
    }

    /**
     * Compares dot-separated parts numerically, treating non-numeric and missing parts as 0, and
     * returns the first nonzero difference, so only the sign matters: "1.10" vs "1.9" gives 1, and
     * "1.2" vs "1.2.0" gives 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val ap = a.split(".").map { it.toIntOrNull() ?: 0 }
        val bp = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(ap.size, bp.size)) {
            val diff = ap.getOrElse(i) { 0 } - bp.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    // 完整 URL 直接使用；相对路径用竞速赢家（或兜底域名）补成完整 URL
    private fun resolveUrl(rawDownload: String): String =
        if (rawDownload.startsWith("http://") || rawDownload.startsWith("https://")) {
            rawDownload
        } else {
            val winnerBase = DomainResolver.lastWinnerHost.takeIf { it.isNotEmpty() }
            val base = winnerBase
                ?: DomainResolver.getFallbackHost()
            "https://$base$rawDownload"
        }

    /**
     * Exceptions do not reach the caller: missing required keys or network errors are logged and
     * turned into the default CheckResult.
     */
    suspend fun checkUpdate(currentVersion: String): CheckResult = withContext(Dispatchers.IO) {
        try {
            // A null from the version race ends the check with no update and no shop.
            val raw = DomainResolver.fetchVersionsRace()
                ?: return@withContext CheckResult()

            // 每次版本检查都用最新 winner 动态更新 Analytics tracker host
            val winnerHost = DomainResolver.lastWinnerHost
            if (winnerHost.isNotEmpty()) {
                val url = "https://$winnerHost/matomo.php"
                Analytics.buildTracker(url)
                Log.d("Analytics", "Tracker 已更新至竞速赢家：$winnerHost")
            }

            // Each of these lookups throws if its key is missing, which the catch below turns into
            // the default result.
            val app = raw.data.getJSONObject("apps").getJSONObject("clash-for-android")

            // Read before the download lookup so the shop flag survives the early return for a
            // missing architecture.
            val showShop = app.optBoolean("show_shop", false)

            val latest  = app.getString("latest")   // 最新版本
            val minimum = app.getString("minimum")  // 最低版本（低于此值强制更新）
            val remind  = app.getString("remind")   // 提醒版本（低于此值提示升级）

            val changelog = app.optString("changelog", "")

            // Checked in this order, so a device listing both arm64-v8a and armeabi-v7a gets the
            // arm64 build, and an unlisted ABI also gets arm64.
            val androidArch = when {
                "arm64-v8a" in Build.SUPPORTED_ABIS   -> "android_arm64"
                "x86_64"    in Build.SUPPORTED_ABIS   -> "android_x64"
                "armeabi-v7a" in Build.SUPPORTED_ABIS -> "android_arm"
                else                                   -> "android_arm64"
            }
            val rawDownload = app.getJSONObject("download")
                .optString(androidArch, "")
            if (rawDownload.isEmpty()) {
                Log.w(TAG, "No download URL for arch: $androidArch")
                // No matching download means no update is offered, even if the version is below
                // minimum.
                return@withContext CheckResult(type = UpdateType.NONE, showShop = showShop)
            }
            val download = resolveUrl(rawDownload)

            val info = AppInfo(
                latest    = latest,
                minimum   = minimum,
                remind    = remind,
                download  = download,
                changelog = changelog
            )

            // 只取开头的数字版本号，去掉预发布后缀等其余部分
            val cleanVersion = Regex("""^[\d.]+""").find(currentVersion)?.value?.trimEnd('.')
                ?: currentVersion
            // Only minimum and remind decide the type; latest is logged and stored but not
            // compared. For example, current "1.2.3-beta" cleans to "1.2.3": minimum "1.3" gives
            // FORCE, while minimum "1.0" with remind "1.2.5" gives REMIND.
            val type = when {
                compareVersions(cleanVersion, minimum) < 0 -> UpdateType.FORCE   // 强制更新（高优先级）
                compareVersions(cleanVersion, remind) < 0  -> UpdateType.REMIND  // 提醒升级（普通优先级）
                else                                        -> UpdateType.NONE    // 无需更新
            }
            Log.d(TAG, "Update check: current=$cleanVersion latest=$latest minimum=$minimum → $type")
            // info is dropped when no update is due, so callers can test it for null.
            CheckResult(type = type, info = if (type != UpdateType.NONE) info else null, showShop = showShop)
        } catch (ex: Exception) {
            Log.e(TAG, "Update check failed", ex)
            CheckResult()
        }
    }

    /**
     * A failing /user/info call propagates. The subscribe call is optional through runCatching,
     * and each field prefers its value, with /user/info as the fallback.
     */
    fun getUserInfo(authData: String): UserInfo {
        val resp = get("${getAPI_ROOT()}/user/info", authData)
        val data = resp.getJSONObject("data")

        val subData = runCatching {
            get("${getAPI_ROOT()}/user/getSubscribe", authData).getJSONObject("data")
        }.getOrNull()

        // Upload plus download; when the subscribe data is missing, both terms are 0.
        val usedBytes   = (subData?.optLong("u", 0) ?: 0) + (subData?.optLong("d", 0) ?: 0)
        // A non-positive subscribe value falls back to /user/info. Its -1 default stays in
        // totalBytes, unlike expiredAt, which becomes null at construction.
        val totalBytes  = subData?.optLong("transfer_enable", -1)?.takeIf { it > 0 }
            ?: data.optLong("transfer_enable", -1)
        // expired_at：getSubscribe 优先，/user/info 兜底
        val expiredAt   = subData?.optLong("expired_at", -1)?.takeIf { it > 0 }
            ?: data.optLong("expired_at", -1)
        // A non-null plan_id from subscribe wins even when it is not positive, in which case
        // planId is null and /user/info is not consulted.
        val planId   = if (subData != null && !subData.isNull("plan_id"))
            subData.optInt("plan_id", -1).takeIf { it > 0 }
        else if (!data.isNull("plan_id")) data.optInt("plan_id", -1).takeIf { it > 0 }
        else null
        // Unlike plan_id, a reset_day of 0 is kept; only negative values become null.
        val resetDay = if (subData != null && !subData.isNull("reset_day"))
            subData.optInt("reset_day", -1).takeIf { it >= 0 }
        else if (!data.isNull("reset_day")) data.optInt("reset_day", -1).takeIf { it >= 0 }
        else null

        return UserInfo(
            email             = data.getString("email"),
            balanceCents      = data.optInt("balance", 0),
            usedBytes         = usedBytes,
            totalBytes        = totalBytes,
            expiredAt         = expiredAt.takeIf { it > 0 },
            planId            = planId,
            resetDay          = resetDay,
        )
    }
}
