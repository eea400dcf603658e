/*
 * Holds the app's UI state for sign-in, streamed chat, spoken replies and voice input in one
 * StateFlow, which each action updates by copying the current value. Login and register store the
 * returned token and username in Prefs, and the chat and voice calls return early when no token is
 * stored. send opens a server-sent event stream whose callbacks post state changes through
 * viewModelScope, filling the last assistant message until onError or onDone ends it. Recording
 * writes a cache file that stopRecordingAndTranscribe uploads and then deletes, and onCleared
 * cancels the stream and releases both media objects.
 */
package com.jallalix.moreon

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallalix.moreon.data.ApiClient
import com.jallalix.moreon.data.ChatMessage
import com.jallalix.moreon.data.ChatReq
import com.jallalix.moreon.data.Prefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.sse.EventSource

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    private val api = ApiClient()
    /**
     * A token saved by an earlier session makes the app start already logged in.
     */
    private val _ui = MutableStateFlow(UiState(loggedIn = prefs.token != null))
    val ui: StateFlow<UiState> = _ui

    var serverUrl: String = prefs.serverUrl
        private set

    /**
     * The field is re-read from Prefs after writing, so it holds whatever Prefs returns rather
     * than the raw argument.
     */
    fun setServer(url: String) { prefs.serverUrl = url; serverUrl = prefs.serverUrl }

    private fun base() = prefs.serverUrl

    fun login(email: String, password: String) = auth {
        val r = api.login(base(), email, password); prefs.token = r.accessToken; prefs.username = r.user.username
    }
    fun register(username: String, email: String, password: String) = auth {
        val r = api.register(base(), username, email, password); prefs.token = r.accessToken; prefs.username = r.user.username
    }
    /**
     * Loading is set before the launch, and the block runs on the IO dispatcher. Success marks the
     * user logged in. Any exception clears loading and shows its message, or "login failed" when
     * the message is null, for register too.
     */
    private fun auth(block: suspend () -> Unit) {
        _ui.value = _ui.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { block() }; _ui.value = _ui.value.copy(loggedIn = true, loading = false, error = null) }
            catch (e: Exception) { _ui.value = _ui.value.copy(loading = false, error = e.message ?: "login failed") }
        }
    }
    /**
     * Replaces the whole state rather than copying it, so every field except loggedIn returns to
     * its UiState default.
     */
    fun logout() { prefs.clearAuth(); source?.cancel(); _ui.value = UiState(loggedIn = false) }
    fun clearError() { _ui.value = _ui.value.copy(error = null) }

    // --- chat ---
    private var source: EventSource? = null
    fun toggleTts() { _ui.value = _ui.value.copy(ttsEnabled = !_ui.value.ttsEnabled) }

    /**
     * Without a token, with blank text or while a reply is streaming, nothing happens, so only one
     * stream runs at a time. The empty assistant placeholder with streaming=true is the message
     * that later chunks overwrite. sb collects the reply across all callbacks of this stream.
     */
    fun send(text: String) {
        val token = prefs.token ?: return
        if (text.isBlank() || _ui.value.streaming) return
        val msgs = _ui.value.messages + ChatMessage("user", text) + ChatMessage("assistant", "", streaming = true)
        _ui.value = _ui.value.copy(messages = msgs, streaming = true, error = null, modelLabel = null)
        val req = ChatReq(text, _ui.value.conversationId)
        val sb = StringBuilder()
        // An error keeps any partial text. If nothing arrived, the placeholder becomes "[error:
        // msg]", and the message is also shown as the error.
        source = api.chatStream(base(), token, req,
            onEvent = { type, data -> onEvent(type, data, sb) },
            onError = { msg -> viewModelScope.launch { finishStreaming(sb.toString().ifBlank { "[error: $msg]" }); _ui.value = _ui.value.copy(error = msg) } },
            onDone = { viewModelScope.launch { finishStreaming(sb.toString()) } },
        )
    }

    /**
     * Unknown event types, and events without a string field, are ignored. Each chunk re-renders
     * the whole text so far: chunks "Hel" then "lo" show "Hel", then "Hello".
     */
    private fun onEvent(type: String, data: JsonObject, sb: StringBuilder) {
        when (type) {
            "chunk" -> data["content"]?.jsonPrimitive?.contentOrNull?.let { sb.append(it); viewModelScope.launch { updateLastAssistant(sb.toString(), true) } }
            "routing" -> viewModelScope.launch { _ui.value = _ui.value.copy(modelLabel = data["chosen_model"]?.jsonPrimitive?.contentOrNull?.let { "model: $it" }) }
            "done" -> data["conversation_id"]?.jsonPrimitive?.contentOrNull?.let { viewModelScope.launch { _ui.value = _ui.value.copy(conversationId = it) } }
            "error" -> { val m = data["content"]?.jsonPrimitive?.contentOrNull ?: "error"; viewModelScope.launch { _ui.value = _ui.value.copy(error = m) } }
        }
    }

    /**
     * When streaming is already false this returns at once, so a second ending callback changes
     * nothing. Blank text is shown as "(no response)" but is not spoken.
     */
    private fun finishStreaming(finalText: String) {
        if (!_ui.value.streaming) return
        updateLastAssistant(finalText.ifBlank { "(no response)" }, false)
        _ui.value = _ui.value.copy(streaming = false)
        if (_ui.value.ttsEnabled && finalText.isNotBlank()) speak(finalText)
    }

    /**
     * Targets the last assistant message, which is normally send's placeholder. With no assistant
     * message, the list is left unchanged.
     */
    private fun updateLastAssistant(text: String, streaming: Boolean) {
        val messages = _ui.value.messages.toMutableList()
        val idx = messages.indexOfLast { it.role == "assistant" }
        if (idx >= 0) { messages[idx] = messages[idx].copy(content = text, streaming = streaming); _ui.value = _ui.value.copy(messages = messages) }
    }

    // --- voice ---
    private var player: MediaPlayer? = null
    /**
     * Only the first 1000 characters are sent, and a null result skips playback. The previous
     * player is released before the new one starts, so only the latest reply plays. The temp file
     * is deleted when playback completes, and all errors are ignored silently.
     */
    private fun speak(text: String) {
        val token = prefs.token ?: return
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { api.tts(base(), token, text.take(1000)) } ?: return@launch
                val f = File.createTempFile("tts", ".mp3", getApplication<Application>().cacheDir)
                f.writeBytes(bytes)
                player?.release()
                player = MediaPlayer().apply { setDataSource(f.absolutePath); setOnCompletionListener { it.release(); f.delete() }; prepare(); start() }
            } catch (_: Exception) {}
        }
    }

    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    /**
     * A second call while recording is ignored.
     */
    fun startRecording() {
        if (_ui.value.recording) return
        try {
            val f = File.createTempFile("rec", ".m4a", getApplication<Application>().cacheDir)
            recordFile = f
            MediaRecorder().apply {
                recorder = this   // held before prepare()/start(), so a failure below can release it
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare(); start()
            }
            _ui.value = _ui.value.copy(recording = true, error = null)
        } catch (e: Exception) {
            // Releases the half-built recorder and deletes the empty file, so a failed start
            // leaves nothing behind.
            recorder?.release(); recorder = null; recordFile?.delete(); recordFile = null
            _ui.value = _ui.value.copy(error = "mic: ${e.message}")
        }
    }

    fun stopRecordingAndTranscribe(onText: (String) -> Unit) {
        val token = prefs.token ?: return
        val f = recordFile
        // stop() can throw, for example when nothing was captured. The error is ignored and the
        // recorder is still released.
        try { recorder?.stop() } catch (_: Exception) {}
        recorder?.release(); recorder = null
        _ui.value = _ui.value.copy(recording = false)
        // Nothing is uploaded when no file exists. The finally block deletes the file and clears
        // loading whether transcription succeeds or fails.
        if (f == null || !f.exists()) return
        _ui.value = _ui.value.copy(loading = true)
        viewModelScope.launch {
            try {
                val text = withContext(Dispatchers.IO) { api.transcribe(base(), token, f.readBytes(), "rec.m4a") }
                onText(text)
            } catch (e: Exception) { _ui.value = _ui.value.copy(error = "transcribe: ${e.message}") }
            finally { f.delete(); _ui.value = _ui.value.copy(loading = false) }
        }
    }

    /**
     * Cancels the open stream and frees the player and recorder when the ViewModel is destroyed.
     */
    override fun onCleared() { source?.cancel(); player?.release(); recorder?.release() }
}
