/*
 * Runs ApiClient against a fresh StubServer per test. It checks that an unknown token ends a chat
 * stream in onError with the server's detail, and that refused speech gives null.
 */
package com.jallalix.moreon

import com.jallalix.moreon.data.ApiClient
import com.jallalix.moreon.data.ChatReq
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubServer

/** The refusals the screens rest on, as ApiClient reports them. */
class ApiClientTest {
    private val server = StubServer().start()
    private val api = ApiClient()

    @After fun stop() = server.stop()

    @Test fun chatWithAnUnknownTokenReportsTheServersDetail() {
        val failed = CompletableFuture<String>()
        // onDone also completes the future, so a stream that closes normally fails with "done"
        // instead of timing out.
        api.chatStream(server.url, "nobody", ChatReq("hi", null), { _, _ -> }, { failed.complete(it) }, { failed.complete("done") })
        assertEquals("Not authenticated", failed.get(10, TimeUnit.SECONDS))
    }

    @Test fun refusedSpeechIsNull() {
        assertNull(runBlocking { api.tts(server.url, "nobody", "hello") })
    }
}
