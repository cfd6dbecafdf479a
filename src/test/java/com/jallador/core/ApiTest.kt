/*
 * Exercises Api against a real HTTP server on a free loopback port, so requests go through the
 * client's whole network path. Each request is recorded as a Call, and the replaceable reply
 * lambda picks the status and body for each test. The tests cover bearer auth and the data/error
 * envelope, the single token refresh on 401, and the cache fallback for 304, HTML and
 * unreachable-server answers. After each test the server stops and closeDatabase drops the shared
 * database.
 */
package com.jallador.core

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private class Call(val method: String, val path: String, val auth: String?, val etag: String?, val body: String)

    /**
     * Appended from the server's handler thread, under a lock on the list itself.
     */
    private val calls = mutableListOf<Call>()
    private var reply: (Call) -> Pair<Int, String> = { 404 to "" }
    private lateinit var server: HttpServer
    private lateinit var api: Api

    @Before
    fun start() {
        // Port 0 asks the OS for a free port, read back later through server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange: HttpExchange ->
            val call = Call(
                exchange.requestMethod, exchange.requestURI.path,
                exchange.requestHeaders.getFirst("Authorization"), exchange.requestHeaders.getFirst("If-None-Match"),
                exchange.requestBody.readBytes().decodeToString(),
            )
            synchronized(calls) { calls += call }
            val (status, text) = reply(call)
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which is how the empty 204 and
            // 304 replies are sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
        api = Api(ApplicationProvider.getApplicationContext())
        // The base URL has no /v1, yet the recorded paths start with /v1/, so Api adds that prefix
        // to names such as device/pairing.
        api.setBaseUrl("http://127.0.0.1:${server.address.port}")
        api.device = DeviceCredentials("token-1", "refresh-1")
    }

    @After
    fun stop() {
        server.stop(0)
        closeDatabase()
    }

    @Test
    fun deviceCallSendsTokenAndUnwrapsEnvelopes() = runBlocking {
        // Only the pairing path succeeds; every other path gets a 403 error envelope, so the
        // second call must throw.
        reply = { if (it.path == "/v1/device/pairing") 200 to """{"data":{"bound":true}}""" else 403 to """{"error":{"code":"frame_revoked","message":"Gone"}}""" }
        val data = api.raw("device/pairing", deviceAuth = true)
        assertEquals("true", data.jsonObject["bound"]!!.jsonPrimitive.content)
        assertEquals("Bearer token-1", calls.single().auth)
        try {
            api.raw("device/manifest", deviceAuth = true)
            fail()
        } catch (error: ApiException) {
            // The envelope's code and message and the HTTP status all carry into ApiException.
            assertEquals("frame_revoked", error.code)
            assertEquals("Gone", error.message)
            assertEquals(403, error.status)
        }
        // An empty 204 is no data; a proxy's HTML error page is a failed request.
        reply = { if (it.method == "DELETE") 204 to "" else 502 to "<html>Bad gateway</html>" }
        assertEquals(JsonNull, api.raw("device/memories", "DELETE", deviceAuth = true))
        try {
            api.raw("device/manifest", deviceAuth = true)
            fail()
        } catch (error: ApiException) {
            // A body that is not a JSON envelope gets the generic request_failed code but keeps
            // the real status.
            assertEquals("request_failed", error.code)
            assertEquals(502, error.status)
        }
    }

    @Test
    fun unauthorizedDeviceCallRefreshesOnceAndRetries() = runBlocking {
        reply = {
            when {
                it.path == "/v1/device/refresh" -> 200 to """{"data":{"deviceToken":"token-2","refreshToken":"refresh-2"}}"""
                it.auth == "Bearer token-2" -> 200 to """{"data":{"n":1}}"""
                else -> 401 to """{"error":{"code":"unauthorized","message":"Expired"}}"""
            }
        }
        assertEquals(1, api.raw("device/manifest", deviceAuth = true).jsonObject["n"]!!.jsonPrimitive.int)
        // The order shows the retry: the first 401, then one refresh, then the same request with
        // token-2.
        assertEquals(listOf("/v1/device/manifest", "/v1/device/refresh", "/v1/device/manifest"), calls.map { it.path })
        assertEquals("""{"refreshToken":"refresh-1"}""", calls[1].body)
        assertEquals(DeviceCredentials("token-2", "refresh-2"), api.device)

        // A refreshed token that is refused again is not refreshed a second time.
        calls.clear()
        // The refresh still succeeds here, but every other call, including the retry with token-3,
        // gets 401.
        reply = { if (it.path == "/v1/device/refresh") 200 to """{"data":{"deviceToken":"token-3","refreshToken":"refresh-3"}}""" else 401 to "{}" }
        try {
            api.raw("device/manifest", deviceAuth = true)
            fail()
        } catch (error: ApiException) {
            assertEquals(401, error.status)
        }
        // Three requests: the manifest, one refresh and one retry; a second 401 throws instead of
        // refreshing again.
        assertEquals(3, calls.size)
    }

    @Test
    fun notModifiedAndOfflineAnswersComeFromTheCache() = runBlocking {
        reply = { if (it.etag == "\"v1\"") 304 to "" else 200 to """{"data":{"revision":7}}""" }
        api.raw("device/manifest", deviceAuth = true)
        // A successful device call is cached under device: plus its path, holding only the data
        // object.
        assertEquals("""{"revision":7}""", api.dao.cache("device:device/manifest")!!.json)
        // The 304 has no body, so revision 7 can only come from the cached entry.
        val cached = api.raw("device/manifest", deviceAuth = true, etag = "\"v1\"")
        assertEquals("\"v1\"", calls.last().etag)
        assertEquals(7, cached.jsonObject["revision"]!!.jsonPrimitive.int)

        // A sign-in page in place of the answer counts as offline.
        reply = { 200 to "<html>Sign in to this Wi-Fi</html>" }
        // A 200 with an HTML body returns the cached copy instead of an error.
        assertEquals(7, api.raw("device/manifest", deviceAuth = true).jsonObject["revision"]!!.jsonPrimitive.int)

        server.stop(0)
        assertEquals(7, api.raw("device/manifest", deviceAuth = true).jsonObject["revision"]!!.jsonPrimitive.int)
        try {
            // device/settings was never cached, so the failed connection surfaces as a plain
            // IOException.
            api.raw("device/settings", deviceAuth = true)
            fail()
        } catch (error: IOException) {
            assertFalse(error is ApiException)
        }
    }
}

/** LocalDatabase.get keeps one database per process, while Robolectric gives each test a new app. */
internal fun closeDatabase() {
    // A null receiver is passed because the field is static.
    val field = LocalDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as LocalDatabase?)?.close()
    // Clearing it after close makes the next LocalDatabase.get build a database for the new test's
    // app.
    field.set(null, null)
}
