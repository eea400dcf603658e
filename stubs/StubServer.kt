// A stand-in for the MoreOn chat server, not the real one: the HTTP API that ApiClient and the
// web screen use, with users, tokens and conversations kept in memory and every answer computed
// from its request. It has no speech recogniser or voice: "transcription" reads the uploaded
// clip's bytes as UTF-8 text, and TTS answers a silent WAV whose length follows the text.
// Tests start it on a free port; `main` runs it alone on a given port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StubServer(port: Int = 0) {
    private class User(val username: String, val email: String, val password: String)
    private val users = ConcurrentHashMap<String, User>()    // by email
    private val tokens = ConcurrentHashMap<String, User>()
    /** Turns taken in each conversation, by its id. */
    val conversations = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            try {
                when {
                    path == "/" -> send(ex, 200, "text/html", PAGE.toByteArray())
                    path == "/api/auth/register" -> register(ex)
                    path == "/api/auth/login" -> login(ex)
                    path !in listOf("/api/chat", "/api/tts", "/api/transcribe") -> fail(ex, 404, "Not found")
                    ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] } == null ->
                        fail(ex, 401, "Not authenticated")
                    path == "/api/chat" -> chat(ex)
                    path == "/api/tts" -> send(ex, 200, "audio/wav", wav(body(ex)["text"]?.jsonPrimitive?.content.orEmpty()))
                    else -> send(ex, 200, "application/json", obj("text" to transcribe(ex)).toByteArray())
                }
            } catch (e: Exception) { fail(ex, 400, e.message ?: "Bad request") } finally { ex.close() }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun register(ex: HttpExchange) {
        val b = body(ex)
        val u = User(b.str("username"), b.str("email"), b.str("password"))
        if (users.containsKey(u.email) || users.values.any { it.username == u.username }) return fail(ex, 409, "Username or email already registered")
        users[u.email] = u
        auth(ex, u)
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val u = users[b.str("email")]?.takeIf { it.password == b.str("password") } ?: return fail(ex, 401, "Incorrect email or password")
        auth(ex, u)
    }

    private fun auth(ex: HttpExchange, u: User) {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        send(ex, 200, "application/json", """{"access_token":${q(token)},"user":{"username":${q(u.username)}}}""".toByteArray())
    }

    /** The reply names the conversation's turn and echoes the message, streamed a word at a time. */
    private fun chat(ex: HttpExchange) {
        val b = body(ex)
        val message = b.str("message")
        val asked = b["conversation_id"]?.jsonPrimitive?.contentOrNull
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(type: String, vararg data: Pair<String, String>) { out.write("event: $type\ndata: ${obj(*data)}\n\n".toByteArray()); out.flush() }
        if (asked != null && !conversations.containsKey(asked)) return event("error", "content" to "Conversation not found")
        val id = asked ?: UUID.randomUUID().toString()
        val turn = conversations.merge(id, 1, Int::plus)!!
        event("routing", "chosen_model" to if (message.length > 80) "stub-large" else "stub-small")
        "Turn $turn: you said \"$message\"".split(" ").forEachIndexed { i, w -> event("chunk", "content" to if (i == 0) w else " $w") }
        event("done", "conversation_id" to id)
    }

    /** The multipart field "file", read as text. */
    private fun transcribe(ex: HttpExchange): String {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val raw = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val part = raw.split(boundary).first { it.contains("name=\"file\"") }
        return String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)).trim()
    }

    /** A silent 8 kHz 8-bit mono WAV, a tenth of a second a character. */
    private fun wav(text: String): ByteArray {
        val n = text.length * 800
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        repeat(n) { b.put(128.toByte()) }
        return b.array()
    }

    private fun body(ex: HttpExchange) = Json.parseToJsonElement(String(ex.requestBody.readBytes())).jsonObject
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("$k is required")
    private fun q(s: String) = JsonPrimitive(s).toString()
    private fun obj(vararg p: Pair<String, String>) = JsonObject(p.associate { it.first to JsonPrimitive(it.second) }).toString()
    private fun fail(ex: HttpExchange, code: Int, detail: String) = send(ex, code, "application/json", obj("detail" to detail).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val PAGE = """<!doctype html><html><head><title>MoreOn</title></head><body>
<div id="messages"></div><input id="messageInput"><button id="sendBtn">Send</button><button id="voiceBtn">Mic</button>
</body></html>"""
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 8000).start()
    println("MoreOn stand-in server on ${s.url}")
}
