/*
 * Wraps the server's endpoints over one OkHttpClient, with JSON bodies handled by
 * kotlinx.serialization. Blocking calls run on Dispatchers.IO inside suspend functions, and chat
 * replies arrive as server-sent events through callbacks. Every request is built by post, which
 * adds a bearer token when one is given. call and detail turn a refused answer into an IOException
 * whose message is the server's detail.
 */
package com.jallalix.moreon.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * The MoreOn server's HTTP API. A non-2xx answer raises an IOException carrying the server's
 * "detail".
 */
class ApiClient(private val http: OkHttpClient = OkHttpClient()) {
    /**
     * Unknown keys are skipped, so extra fields in the server's answers do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    suspend fun login(base: String, email: String, password: String): AuthResp =
        json.decodeFromString(call(post(base, "/api/auth/login", null, json.encodeToString(LoginReq(email, password)))))

    suspend fun register(base: String, username: String, email: String, password: String): AuthResp =
        json.decodeFromString(call(post(base, "/api/auth/register", null, json.encodeToString(RegisterReq(username, email, password)))))

    suspend fun transcribe(base: String, token: String, audio: ByteArray, filename: String): String {
        // The clip goes in the multipart field "file" under the given filename, always typed
        // audio/mp4 whatever the bytes hold.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, audio.toRequestBody("audio/mp4".toMediaType())).build()
        return json.decodeFromString<TranscribeResp>(call(post(base, "/api/transcribe", token, body))).text
    }

    /** The spoken text as audio bytes, or null when the server refuses. */
    suspend fun tts(base: String, token: String, text: String): ByteArray? = withContext(Dispatchers.IO) {
        // Unlike call, a refusal gives null instead of an exception, so speech can be skipped
        // quietly; network failures still throw.
        http.newCall(post(base, "/api/tts", token, json.encodeToString(mapOf("text" to text)))).execute()
            .use { if (it.isSuccessful) it.body!!.bytes() else null }
    }

    /** Streams the reply: onEvent per server event, then onDone, or onError on failure. */
    fun chatStream(
        base: String, token: String, req: ChatReq,
        onEvent: (String, JsonObject) -> Unit, onError: (String) -> Unit, onDone: () -> Unit,
    ): EventSource = EventSources.createFactory(http).newEventSource(post(base, "/api/chat", token, json.encodeToString(req)),
        object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // An event without a type is reported as "message", the SSE default; each data
                // payload must be a JSON object, or parsing throws.
                onEvent(type ?: "message", json.parseToJsonElement(data).jsonObject)
            }
            override fun onClosed(eventSource: EventSource) = onDone()
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // ApiClientTest expects a 401 to come through as its detail "Not authenticated";
                // without a refused response, the throwable's message is used, or "stream failed".
                onError(if (response != null && !response.isSuccessful) detail(response) else t?.message ?: "stream failed")
            }
        })

    private fun post(base: String, path: String, token: String?, body: String) = post(base, path, token, body.toRequestBody(jsonType))

    /**
     * base and path are joined as plain text, so a base ending in a slash yields a double slash.
     */
    private fun post(base: String, path: String, token: String?, body: RequestBody): Request =
        Request.Builder().url(base + path).post(body).apply { if (token != null) header("Authorization", "Bearer $token") }.build()

    private suspend fun call(req: Request): String = withContext(Dispatchers.IO) {
        http.newCall(req).execute().use { if (it.isSuccessful) it.body!!.string() else throw IOException(detail(it)) }
    }

    /**
     * Gives "HTTP <code>", for example "HTTP 502", when the body is not JSON or has no string
     * detail.
     */
    private fun detail(r: Response): String = try {
        json.parseToJsonElement(r.body!!.string()).jsonObject["detail"]?.jsonPrimitive?.contentOrNull
    } catch (_: Exception) { null } ?: "HTTP ${r.code}"
}
