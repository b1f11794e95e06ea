/*
 * Checks JisuApi against a local Backend and against a bare HttpServer. Errors in the JSON
 * envelope and HTTP failures both surface as JisuApiException, carrying a code and a message. Each
 * JisuApi is built with a lambda that supplies the token, or null for an anonymous call. The
 * second test points the API at its own server on an ephemeral port through the
 * JisuApi.BASE_SETTING system property.
 */
package com.github.kr328.clash

import com.github.kr328.clash.jisu.api.JisuApi
import com.github.kr328.clash.jisu.api.JisuApiException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

/** JisuApi's envelope and error rules, through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val backend = Backend().start().pointAppHere()

    @After
    fun tearDown() = backend.stop()

    /**
     * Runs the suspend block to completion and casts what it threw to JisuApiException. If the
     * call succeeds, the cast of null throws, so an unexpected success still fails the test.
     */
    private fun failure(block: suspend () -> Unit): JisuApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as JisuApiException

    @Test
    fun envelopeErrorsAndArrays() {
        val anon = JisuApi { null }
        val wrong = failure { anon.login("nobody@example.com", "x") }
        assertEquals(1001 to "账号或密码错误", wrong.code to wrong.message)
        // A token the Backend never issued is refused with code 401.
        assertEquals(401, failure { JisuApi { "bad-token" }.userInfo() }.code)
        val token = backend.signIn("api@example.com").getString("token")
        val api = JisuApi { token }
        runBlocking {
            assertEquals(listOf("hk1", "jp1", "us1", "sg1"), api.fetchLineList().map { it.id })
            assertEquals(4, api.fetchLineList().first().totalNodes)
            val plans = api.vipPlans()
            assertEquals(listOf("month", "quarter", "year"), plans.map { it.id })
            assertTrue(plans[1].recommend && plans[2].dailyTip.isNotEmpty())
            assertEquals(listOf("alipay", "wxpay"), api.payChannels().map { it.id })
            assertEquals(2, api.inviteInfo().rules.size)
            assertEquals("服务协议", api.contentPage("tos").title)
        }
    }

    @Test
    fun aBodyCode401AndAnEmptyBodyFailWithTheirCodes() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith("info.php")) """{"code":401,"message":"expired"}""" else ""
            // Every path except info.php gets status 500 with length -1. For HttpServer, -1 means
            // the response has no body at all.
            ex.sendResponseHeaders(if (body.isEmpty()) 500 else 200, body.length.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            System.setProperty(JisuApi.BASE_SETTING, "http://127.0.0.1:${server.address.port}")
            // The HTTP status here is 200, yet the 401 and the message are taken from the body's
            // own code field.
            assertEquals(401 to "expired", failure { JisuApi { "t" }.userInfo() }.let { it.code to it.message })
            assertEquals(500, failure { JisuApi { "t" }.serviceNotice() }.code)
        } finally {
            server.stop(0)
        }
    }
}
