// Stand-in for the app's backend (sign-in, billing and line service), which can't be had here; see
// README, "Stand-ins". One small HTTP server on 127.0.0.1 serving every path that JisuApi (under
// /api), Updater and RequiredEmailVerifyCheck (under /cdn/aliyun) and DomainResolver
// (/app/versions.json) call. It keeps its state in memory and computes each answer from it.
// Billing answers unpaid: it has no way to turn an order paid.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class Backend {
    class Fail(val status: Int, val code: Int, message: String) : Exception(message)

    class Account(val id: String, var email: String, var password: String) {
        var nickname = ""
        var emailBound = email.contains('@')
        var vipExpireAt = 0L
        var freeExpireAt = 0L
        var newbieClaimed = false
        var isAgent = false
        var inviter: Account? = null
        var invited = 0
        var lifetimeClaimed = false
        var backup = false
        var points = 0.0
        var pointsTotal = 0.0
        val rewards = mutableListOf<JSONObject>()
        val orders = mutableListOf<JSONObject>()
        val passportOrders = mutableListOf<JSONObject>()
        val inviteCode get() = "J$id"
        fun vip(now: Long) = vipExpireAt > now
        fun free(now: Long) = freeExpireAt > now
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger(10000)
    val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    /** The codes it "emailed", by address: the last one sent counts. */
    val sentCodes = mutableMapOf<String, String>()
    val clientLogs = mutableListOf<JSONObject>()

    // Settings a person or a test may change.
    var latestVersionCode = 20020
    var latestVersionName = "2.0.20"
    var minVersionCode = 0
    var changelog = ""
    var notice = JSONObject().put("active", false)
    var emailVerifyRequired = false
    var versions = JSONObject().put("latest", "2.10.1").put("minimum", "2.0.0").put("remind", "2.10.1")

    val base get() = "http://127.0.0.1:${server.address.port}"

    private val lines = listOf(
        line("hk1", "香港 01", "free", 38, "直连", "hk1.line.example", true),
        line("jp1", "日本 01", "free", 62, "中转", "jp1.line.example", false),
        line("us1", "美国 VIP", "vip", 140, "专线", "us1.line.example", false),
        line("sg1", "新加坡 SVIP", "svip", 55, "专线", "sg1.line.example", false),
    )
    private val plans = JSONArray()
        .put(JSONObject().put("id", "month").put("name", "月卡").put("price", 30).put("originPrice", 45).put("days", 30))
        .put(JSONObject().put("id", "quarter").put("name", "季卡").put("price", 78).put("originPrice", 135).put("days", 90).put("recommend", 1))
        .put(JSONObject().put("id", "year").put("name", "年卡").put("price", 268).put("originPrice", 540).put("days", 365).put("dailyTip", "每天不到 0.8 元"))
    private val channels = JSONArray()
        .put(JSONObject().put("id", "alipay").put("name", "支付宝").put("type", "alipay"))
        .put(JSONObject().put("id", "wxpay").put("name", "微信支付").put("type", "wechat"))
    private val pages = mapOf(
        "cs" to ("在线客服" to "客服 Telegram：@example_support，工作时间 9:00-23:00"),
        "tos" to ("服务协议" to "使用本服务即表示同意遵守当地法律法规。"),
        "privacy" to ("隐私政策" to "我们只保存账号、订单与必要的连接记录。"),
        "about" to ("关于我们" to "极速加速器 2.0.20"),
        "backup" to ("软件防丢失" to "绑定邮箱后开启，可获 30 分钟时长奖励（到「我的奖励」领取）。"),
    )

    private fun line(id: String, name: String, tier: String, latency: Int, host: String, server: String, rec: Boolean) =
        JSONObject().put("id", id).put("name", name).put("tier", tier).put("latency", latency).put("hostType", host)
            .put("server", server).put("port", 8443).put("protocol", "ss").put("password", "pw-$id")
            .put("cipher", "aes-128-gcm").put("recommended", rec).put("onlineCount", 3).put("totalNodes", 4)
            .put("currentLoad", 12).put("rate", if (tier == "free") "50M" else "100M")

    init {
        // One agent with a small team: two first-level members, one second-level.
        val agent = createAccount("agent@example.com", "agent123").apply { isAgent = true; points = 500.0; pointsTotal = 820.0 }
        val a = createAccount("team1@example.com", "team1234").apply { inviter = agent }
        val b = createAccount("team2@example.com", "team1234").apply { inviter = agent }
        createAccount("team3@example.com", "team1234").apply { inviter = a }
        agent.invited = 2
        a.invited = 1
        a.orders.add(order(a, "month", "alipay").put("status", "paid"))
        b.orders.add(order(b, "year", "wxpay").put("status", "paid"))
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): Backend = apply { server.start() }
    fun stop() = server.stop(0)

    /** Points the app's API settings at this server. */
    fun pointAppHere(): Backend = apply {
        System.setProperty("jisu.api.base", "$base/api")
        System.setProperty("updater.api.bases", base)
    }

    fun createAccount(email: String, password: String): Account =
        Account(ids.incrementAndGet().toString(), email, password).also { synchronized(this) { accounts.add(it) } }

    /** A signed-in user: the account and the user object with its token, as login answers. */
    @Synchronized
    fun signIn(email: String, password: String = "secret123"): JSONObject {
        val acc = accounts.firstOrNull { it.email == email } ?: createAccount(email, password)
        return user(acc, newToken(acc))
    }

    fun account(email: String) = accounts.first { it.email == email }

    private fun newToken(acc: Account) = UUID.randomUUID().toString().also { tokens[it] = acc }

    private fun user(acc: Account, token: String? = null): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("userId", acc.id).put("email", if (acc.emailBound) acc.email else "")
            .put("nickname", acc.nickname).put("isVipValid", acc.vip(now)).put("vipType", if (acc.vip(now)) "vip" else "none")
            .put("vipExpireAt", acc.vipExpireAt).put("freeExpireAt", acc.freeExpireAt).put("isFreeValid", acc.free(now))
            .put("canClaimNewbie", !acc.newbieClaimed).put("isAgent", acc.isAgent).put("inviteCode", acc.inviteCode)
            .put("bindCode", acc.inviteCode).put("backup", acc.backup).apply { if (token != null) put("token", token) }
    }

    private fun order(acc: Account, planId: String, channel: String): JSONObject {
        val plan = (0 until plans.length()).map { plans.getJSONObject(it) }.firstOrNull { it.getString("id") == planId }
            ?: throw Fail(400, 400, "套餐不存在")
        val id = "O" + ids.incrementAndGet()
        return JSONObject().put("orderId", id).put("planId", planId).put("days", plan.getInt("days"))
            .put("amount", plan.getDouble("price")).put("payChannel", channel).put("status", "pending")
            .put("createdAt", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date())).put("userId", acc.id)
    }

    private fun reward(acc: Account, type: String, title: String, minutes: Int, status: String) =
        acc.rewards.add(JSONObject().put("id", "R" + ids.incrementAndGet()).put("type", type).put("title", title)
            .put("minutes", minutes).put("status", status))

    private fun addFree(acc: Account, minutes: Int) {
        acc.freeExpireAt = maxOf(System.currentTimeMillis(), acc.freeExpireAt) + minutes * 60_000L
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            f.status to JSONObject().put("code", f.code).put("message", f.message)
        } catch (e: Exception) {
            500 to JSONObject().put("code", 500).put("message", e.toString())
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when {
            path.startsWith("/api/") -> 200 to JSONObject().put("code", 0).put("message", "ok")
                .put("data", jisu(path.removePrefix("/api"), query, body, ex))
            path.startsWith("/cdn/aliyun/") -> 200 to JSONObject().put("data", passport(path.removePrefix("/cdn/aliyun"), query, body, ex))
            path == "/app/versions.json" -> 200 to JSONObject().put("apps", JSONObject().put("clash-for-android",
                JSONObject(versions.toString()).put("changelog", changelog).put("show_shop", false).put("download",
                    JSONObject().put("android_arm64", "/download/app-arm64.apk").put("android_x64", "/download/app-x64.apk")
                        .put("android_arm", "/download/app-arm.apk"))))
            else -> throw Fail(404, 404, "not found: $path")
        }
    }

    private fun authed(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("X-Token") ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return tokens[token] ?: throw Fail(401, 401, "登录已过期，请重新登录")
    }

    private fun checkCode(email: String, code: String) {
        if (code.isBlank() || sentCodes[email] != code) throw Fail(200, 1002, "验证码错误")
    }

    private fun jisu(path: String, q: Map<String, String>, b: JSONObject, ex: HttpExchange): Any {
        val now = System.currentTimeMillis()
        return when (path) {
            "/auth/login.php" -> {
                val acc = accounts.firstOrNull { it.email == b.optString("account") || it.id == b.optString("account") }
                if (acc == null || acc.password != b.optString("password")) throw Fail(200, 1001, "账号或密码错误")
                user(acc, newToken(acc))
            }
            "/auth/send_code.php" -> {
                val email = b.optString("email")
                if (!email.contains('@')) throw Fail(200, 1003, "邮箱格式不正确")
                val code = (100000 + (Math.random() * 900000).toInt()).toString()
                sentCodes[email] = code
                println("[backend] code for $email (${b.optString("scene")}): $code")
                JSONObject().put("sent", true)
            }
            "/auth/register.php" -> {
                val email = b.optString("email")
                if (accounts.any { it.email == email }) throw Fail(200, 1004, "该邮箱已注册")
                if (b.optString("password").length < 6) throw Fail(200, 1005, "密码至少 6 位")
                checkCode(email, b.optString("code"))
                val acc = createAccount(email, b.optString("password"))
                accounts.firstOrNull { it.inviteCode == b.optString("inviteCode") }?.let { acc.inviter = it; it.invited++ }
                user(acc, newToken(acc))
            }
            "/content/page.php" -> {
                val key = q["key"].orEmpty()
                val (title, content) = pages[key] ?: throw Fail(200, 404, "页面不存在")
                JSONObject().put("key", key).put("title", title).put("content", content)
            }
            "/vip/plans.php" -> plans
            "/vip/pay_channels.php" -> channels
            "/line/latency.php" -> JSONObject().put("list", JSONArray(lines.map {
                JSONObject().put("id", it.getString("id")).put("latency", it.getInt("latency"))
            }))
            "/line/path_health.php" -> JSONObject().put("grade", "A").put("healthy", true)
                .put("relayInbound8443", JSONObject().put("ok", true).put("ms", lines[0].getInt("latency")))
                .put("upstream8388", JSONObject().put("ok", true).put("ms", lines[1].getInt("latency")))
            "/app/version.php" -> {
                val code = q["versionCode"]?.toIntOrNull() ?: 0
                JSONObject().put("hasUpdate", code < latestVersionCode).put("forceUpdate", code < minVersionCode)
                    .put("latestVersionCode", latestVersionCode).put("latestVersionName", latestVersionName)
                    .put("changelog", changelog).put("apkUrl", "$base/download/app-$latestVersionCode.apk")
            }
            "/app/notice.php" -> notice
            "/app/client_log.php" -> JSONObject().put("id", clientLogs.size + 1).also { clientLogs.add(b) }
            else -> jisuUser(path, q, b, authed(ex), now)
        }
    }

    private fun jisuUser(path: String, q: Map<String, String>, b: JSONObject, acc: Account, now: Long): Any = when (path) {
        "/auth/logout.php" -> JSONObject().also { tokens.values.removeAll { it === acc } }
        "/auth/change_password.php" -> {
            if (b.optString("oldPassword") != acc.password) throw Fail(200, 1006, "原密码错误")
            if (b.optString("newPassword").length < 6) throw Fail(200, 1005, "新密码至少 6 位")
            acc.password = b.optString("newPassword")
            JSONObject()
        }
        "/user/info.php" -> user(acc)
        "/user/orders.php" -> JSONObject().put("list", JSONArray(acc.orders))
        "/user/bind.php" -> {
            val email = b.optString("email")
            checkCode(email, b.optString("code"))
            acc.email = email
            acc.emailBound = true
            user(acc)
        }
        "/line/list.php" -> JSONArray(lines.map { l ->
            val vipLine = l.getString("tier") != "free"
            JSONObject(l.toString()).put("canSelect", if (vipLine) acc.vip(now) else acc.vip(now) || acc.free(now))
        })
        "/line/check.php" -> {
            val l = lines.firstOrNull { it.getString("id") == b.optString("nodeId") } ?: throw Fail(200, 404, "线路不存在")
            val reason = when {
                l.getString("tier") != "free" && !acc.vip(now) -> "该线路为会员专属，请先开通会员"
                !acc.vip(now) && !acc.free(now) -> "免费时长已用完，请邀请好友或开通会员"
                else -> ""
            }
            JSONObject(l.toString()).put("nodeId", l.getString("id")).put("allowed", reason.isEmpty()).put("reason", reason)
        }
        "/vip/order_create.php" -> {
            val o = order(acc, b.optString("planId"), b.optString("payChannel"))
            acc.orders.add(o)
            JSONObject(o.toString()).put("payUrl", "$base/pay/${o.getString("orderId")}").put("payMode", "epay")
        }
        "/vip/order_status.php" -> {
            val o = acc.orders.firstOrNull { it.getString("orderId") == q["orderId"] } ?: throw Fail(200, 404, "订单不存在")
            JSONObject(o.toString()).apply { if (o.getString("status") == "paid") put("user", user(acc)) }
        }
        "/invite/info.php" -> JSONObject().put("bound", acc.inviter != null).put("inviteCount", acc.invited)
            .put("inviteCode", acc.inviteCode).put("shareUrl", "https://app.example/invite/?code=${acc.inviteCode}")
            .put("rewardMinutes", 60).put("lifetimeThreshold", 18).put("rewardClaimed", acc.lifetimeClaimed)
            .put("rules", JSONArray().put("绑定成功双方各得 60 分钟免费时长").put("邀请满 18 人成为长期会员"))
        "/invite/bind.php" -> {
            val inviter = accounts.firstOrNull { it.inviteCode == b.optString("code") } ?: throw Fail(200, 1007, "绑定码不存在")
            if (inviter === acc) throw Fail(200, 1008, "不能绑定自己")
            if (acc.inviter != null) throw Fail(200, 1009, "已绑定过好友")
            acc.inviter = inviter
            inviter.invited++
            for (a in listOf(acc, inviter)) {
                addFree(a, 60)
                reward(a, "invite", "邀请奖励", 60, "claimed")
            }
            JSONObject().put("success", true)
        }
        "/invite/claim.php" -> if (acc.invited >= 18 && !acc.lifetimeClaimed) {
            acc.lifetimeClaimed = true
            acc.vipExpireAt = maxOf(now, acc.vipExpireAt) + 36500L * 86_400_000L
            JSONObject().put("success", true).put("message", "已成为长期会员")
        } else JSONObject().put("success", false)
        "/reward/list.php" -> JSONObject().put("list", JSONArray(acc.rewards)).put("freeExpireAt", acc.freeExpireAt)
        "/reward/newbie.php" -> {
            if (acc.newbieClaimed) throw Fail(200, 1010, "新人礼已领取")
            acc.newbieClaimed = true
            addFree(acc, 60)
            reward(acc, "newbie", "新人礼", 60, "claimed")
            JSONObject().put("message", "已领取 60 分钟免费时长")
        }
        "/reward/claim.php" -> {
            val r = acc.rewards.firstOrNull { it.getString("id") == b.optString("id") } ?: throw Fail(200, 404, "奖励不存在")
            if (r.getString("status") != "available") throw Fail(200, 1011, "奖励已领取")
            r.put("status", "claimed")
            addFree(acc, r.getInt("minutes"))
            JSONObject().put("message", "已领取 ${r.getInt("minutes")} 分钟")
        }
        "/reward/backup.php" -> {
            if (!acc.emailBound) throw Fail(200, 1012, "请先绑定邮箱")
            if (!acc.backup) reward(acc, "backup", "软件防丢失奖励", 30, "available")
            acc.backup = true
            user(acc)
        }
        "/agent/info.php" -> {
            if (!acc.isAgent) throw Fail(200, 403, "尚未开通代理")
            val l1 = accounts.filter { it.inviter === acc }
            val l2 = accounts.filter { it.inviter?.inviter === acc }
            val teamOrders = (l1 + l2).flatMap { it.orders }.filter { it.optString("status") == "paid" }
            JSONObject().put("promoCode", acc.inviteCode).put("shareUrl", "https://portal.example/invite/?code=${acc.inviteCode}")
                .put("points", acc.points).put("pointsTotal", acc.pointsTotal).put("level1Rate", 20).put("level2Rate", 5)
                .put("teamCount", l1.size + l2.size).put("teamL1", l1.size).put("teamL2", l2.size)
                .put("teamOrderCount", teamOrders.size).put("teamOrderAmount", teamOrders.sumOf { it.getDouble("amount") })
                .put("settings", JSONObject().put("min_withdraw", 100).put("withdraw_fee_rate", 1.0))
        }
        "/agent/team.php" -> {
            val members = accounts.filter { it.inviter === acc }.map { it to 1 } + accounts.filter { it.inviter?.inviter === acc }.map { it to 2 }
            val rows = members.map { (m, level) -> member(m, level) }
            JSONObject().put("list", JSONArray(rows)).put("summary", JSONObject().put("l1", members.count { it.second == 1 })
                .put("l2", members.count { it.second == 2 }).put("orderAmount", rows.sumOf { it.getDouble("orderAmount") })
                .put("rewardPoints", rows.sumOf { it.getDouble("rewardPoints") }))
        }
        "/agent/user_detail.php" -> {
            val m = accounts.firstOrNull { it.id == q["userId"] && (it.inviter === acc || it.inviter?.inviter === acc) }
                ?: throw Fail(200, 404, "用户不存在")
            val level = if (m.inviter === acc) 1 else 2
            val paid = m.orders.filter { it.optString("status") == "paid" }
            JSONObject().put("user", member(m, level))
                .put("orders", JSONArray(paid.map { JSONObject().put("planName", it.getString("planId")).put("amount", it.getDouble("amount"))
                    .put("orderNo", it.getString("orderId")).put("payChannel", it.optString("payChannel")).put("createdAt", it.optString("createdAt")) }))
                .put("rewards", JSONArray(paid.map { JSONObject().put("title", "返利").put("type", "order")
                    .put("points", it.getDouble("amount") * rate(level) / 100).put("orderAmount", it.getDouble("amount"))
                    .put("rate", rate(level)).put("orderNo", it.getString("orderId")) }))
        }
        "/agent/withdrawals.php" -> {
            val pts = b.optDouble("points", 0.0)
            if (pts < 100) throw Fail(200, 1013, "最低提现 100 积分")
            if (pts > acc.points) throw Fail(200, 1014, "可用积分不足")
            if (b.optString("address").trim().length < 4) throw Fail(200, 1015, "收款地址无效")
            val fee = Math.rint(pts * 1.0) / 100.0
            acc.points -= pts
            JSONObject().put("feePoints", fee).put("actualAmount", Math.rint((pts - fee) * 100) / 100.0)
        }
        else -> throw Fail(404, 404, "not found: $path")
    }

    private fun rate(level: Int) = if (level == 1) 20.0 else 5.0

    private fun member(m: Account, level: Int): JSONObject {
        val paid = m.orders.filter { it.optString("status") == "paid" }
        val amount = paid.sumOf { it.getDouble("amount") }
        return JSONObject().put("userId", m.id).put("email", m.email).put("nickname", m.nickname).put("level", level)
            .put("orderAmount", amount).put("orderCount", paid.size).put("rewardPoints", amount * rate(level) / 100)
            .put("vipType", if (m.vip(System.currentTimeMillis())) "vip" else "none")
    }

    // The account API that Updater calls: errors are non-2xx with a message.
    private fun passport(path: String, q: Map<String, String>, b: JSONObject, ex: HttpExchange): Any {
        fun bad(msg: String): Nothing = throw Fail(422, 422, msg)
        fun acc(): Account = tokens[ex.requestHeaders.getFirst("Authorization")] ?: throw Fail(403, 403, "未登录或登陆已过期")
        fun passOrder(): JSONObject = acc().passportOrders.firstOrNull { it.getString("trade_no") == (q["trade_no"] ?: b.optString("trade_no")) }
            ?: bad("订单不存在")
        return when (path) {
            "/guest/comm/config" -> JSONObject().put("is_email_verify", if (emailVerifyRequired) 1 else 0)
            "/passport/comm/sendEmailVerify" -> {
                val email = b.optString("email")
                if (!email.contains('@')) bad("The email must be a valid email address.")
                // The code is kept in sentCodes and printed for a person or test to read, unlike
                // the real account API, which emails it.
                val code = (100000 + (Math.random() * 900000).toInt()).toString()
                sentCodes[email] = code
                println("[backend] code for $email: $code")
                true
            }
            "/passport/auth/login" -> {
                val a = accounts.firstOrNull { it.email == b.optString("email") }
                if (a == null || a.password != b.optString("password")) bad("These credentials do not match our records.")
                val token = "Bearer " + newToken(a)
                tokens[token] = a
                JSONObject().put("auth_data", token).put("token", a.id)
            }
            "/passport/auth/register" -> {
                val email = b.optString("email")
                if (!email.contains('@')) bad("The email must be a valid email address.")
                if (accounts.any { it.email == email }) bad("The email has already been taken.")
                if (b.optString("password").length < 8) bad("The password must be at least 8 characters.")
                if (emailVerifyRequired && sentCodes[email] != b.optString("email_code")) bad("邮箱验证码有误")
                val a = createAccount(email, b.optString("password"))
                val token = "Bearer " + newToken(a)
                tokens[token] = a
                JSONObject().put("auth_data", token).put("token", a.id)
            }
            "/passport/auth/forget" -> {
                val a = accounts.firstOrNull { it.email == b.optString("email") } ?: bad("该邮箱未注册")
                if (sentCodes[a.email] == null || sentCodes[a.email] != b.optString("email_code")) bad("邮箱验证码有误")
                if (b.optString("password").length < 8) bad("The password must be at least 8 characters.")
                a.password = b.optString("password")
                true
            }
            "/user/info" -> acc().let { a ->
                JSONObject().put("email", a.email).put("balance", 0).put("transfer_enable", if (a.vip(System.currentTimeMillis())) 100L shl 30 else 0)
                    .put("expired_at", if (a.vipExpireAt > 0) a.vipExpireAt / 1000 else JSONObject.NULL)
                    .put("plan_id", if (a.vipExpireAt > 0) 1 else JSONObject.NULL).put("reset_day", JSONObject.NULL)
            }
            "/user/getSubscribe" -> acc().let { a ->
                JSONObject().put("u", 0).put("d", 0).put("transfer_enable", if (a.vip(System.currentTimeMillis())) 100L shl 30 else 0)
                    .put("expired_at", if (a.vipExpireAt > 0) a.vipExpireAt / 1000 else JSONObject.NULL)
                    .put("plan_id", if (a.vipExpireAt > 0) 1 else JSONObject.NULL).put("reset_day", if (a.vipExpireAt > 0) 1 else JSONObject.NULL)
            }
            "/user/order/fetch" -> JSONArray(acc().passportOrders)
            "/user/order/getPaymentMethod" -> JSONArray().put(JSONObject().put("id", 1).put("name", "支付宝")).put(JSONObject().put("id", 2).put("name", "微信支付"))
            "/user/order/cancel" -> passOrder().let { o ->
                if (o.getInt("status") != 0) bad("只能取消待支付订单")
                o.put("status", 2)
                true
            }
            "/user/order/checkout" -> passOrder().let { o ->
                if (o.getInt("status") != 0) bad("订单已处理")
                JSONObject().put("type", 1).put("data", "$base/pay/${o.getString("trade_no")}?method=${b.optInt("method")}")
            }
            "/user/order/detail" -> passOrder().let { o ->
                JSONObject().put("total_amount", o.getInt("total_amount")).put("discount_amount", 0).put("surplus_amount", 0).put("balance_amount", 0)
            }
            "/user/coupon/check" -> {
                acc()
                // Only the fixed code SAVE10 passes here, unlike the real API, which checks the
                // code against its stored coupons.
                if (b.optString("code") != "SAVE10") bad("优惠券无效")
                JSONObject().put("id", 1).put("type", 2).put("value", 10).put("code", "SAVE10").put("name", "九折券")
            }
            else -> throw Fail(404, 404, "not found: $path")
        }
    }

    /** A pending order in the account API for the given account, as its shop would create it. */
    @Synchronized
    fun createPassportOrder(email: String, planName: String, totalCents: Int): String {
        val no = "T" + ids.incrementAndGet()
        account(email).passportOrders.add(JSONObject().put("trade_no", no).put("plan", JSONObject().put("name", planName))
            .put("period", "month_price").put("total_amount", totalCents).put("status", 0).put("created_at", System.currentTimeMillis() / 1000))
        return no
    }
}
