/*
 * Checks how the API client turns failures into ApiException. It covers the status code and
 * message built from an error body, the 401 raised when no token is stored, and code 0 for a 2xx
 * body that does not decode. Each test queues one failure or reply on the shared backend before
 * making a single call.
 */
package com.zenronix.connectapp

import com.zenronix.connectapp.data.api.ApiException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.*
import org.junit.Test

class ApiClientTest : AppTest() {
    /**
     * Runs the suspend call to completion and returns the ApiException it must throw; any other
     * outcome fails the test.
     */
    private fun failure(call: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun errorDetailAsStringOrObject() {
        signedIn()
        backend.failNext("/me/subscription", 503, "Техработы")
        failure { container.api.subscription() }.let {
            assertEquals(503, it.statusCode); assertEquals("HTTP 503: Техработы", it.message)
        }
        // Here the error body is an object, and the expected message takes only its message field,
        // not its code.
        backend.failNext("/me/org", 409, buildJsonObject { put("code", "busy"); put("message", "Занято") })
        assertEquals("HTTP 409: Занято", failure { container.api.organization() }.message)
    }

    @Test
    fun missingTokenIs401BeforeAnyCall() {
        container.tokenStore.jwt = null
        val e = failure { container.api.profile() }
        assertEquals(401, e.statusCode)
        assertEquals("Требуется авторизация", e.message) // the replacement's own 401 would read "HTTP 401: …"
    }

    @Test
    fun undecodable2xxIsCode0() {
        signedIn()
        // A 200 body holding only a status field does not decode into a subscription, so the
        // client reports code 0 instead of an HTTP status.
        backend.replyNext("/me/subscription", 200, buildJsonObject { put("status", "active") })
        val e = failure { container.api.subscription() }
        assertEquals(0, e.statusCode)
        assertTrue(e.message!!, e.message!!.startsWith("Неожиданный ответ сервера"))
    }
}
