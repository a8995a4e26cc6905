/*
 * Tests how ApiClient.execute turns one HTTP reply into a result or a typed failure. Each reply
 * comes from a local HttpServer that answers every path with a fixed status, body and headers. A
 * 200 body decodes, and an error status raises ApiException carrying code, status, Retry-After and
 * request id. A stopped server gives NetworkFailure, and an undecodable body gives
 * ProtocolFailure.
 */
package com.galvatia.product.android.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** ApiClient.execute against a plain HTTP server on 127.0.0.1 that answers one fixed reply. */
class ApiClientTest {
    private var server: HttpServer? = null

    private fun serve(status: Int, body: String, vararg headers: Pair<String, String>): ApiClient {
        // Port 0 lets the system pick a free port; the client is then pointed at the port actually
        // bound.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, so an empty reply is sent with
            // none; any other body gets a fixed length.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return ApiClient("http://127.0.0.1:${http.address.port}/")
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    /**
     * Yields the failure of a registrationStatus call; the !! fails the test if the call succeeds.
     */
    private fun failureOf(client: ApiClient): Throwable = runBlocking {
        runCatching { client.execute { client.api.registrationStatus() } }.exceptionOrNull()!!
    }

    @Test
    fun successfulReplyReturnsTheBody() = runBlocking {
        // The unknown extra key in the body does not make decoding fail.
        val client = serve(200, """{"registration_enabled":false,"extra":1}""")
        assertEquals(false, client.execute { client.api.registrationStatus() }.registrationEnabled)
    }

    @Test
    fun errorReplyRaisesApiExceptionWithTheParsedCode() {
        val client = serve(429, """{"code":"RATE_LIMITED_SOON","request_id":"r-1"}""", "Retry-After" to "30")
        val error = (failureOf(client) as ApiException).error
        assertEquals("RATE_LIMITED_SOON", error.code)
        assertEquals(429, error.httpStatus)
        assertEquals(30, error.retryAfterSeconds)
        assertEquals("r-1", error.requestId)
        // Without a readable code, the status decides it.
        assertEquals("UNAUTHENTICATED", (failureOf(serve(401, "")) as ApiException).error.code)
    }

    @Test
    fun refusedConnectionIsNetworkFailure() {
        val client = serve(200, "{}")
        // Stopping the server before the call leaves nothing listening on that port, so the
        // connection is refused.
        server!!.stop(0)
        assertTrue(failureOf(client) is NetworkFailure)
    }

    @Test
    fun malformedBodyIsProtocolFailure() {
        // A string where a boolean is expected is a protocol failure, and so is a body that is not
        // JSON at all.
        assertTrue(failureOf(serve(200, """{"registration_enabled":"maybe"}""")) is ProtocolFailure)
        assertTrue(failureOf(serve(200, "not json")) is ProtocolFailure)
    }
}
