package com.jallalix.moreon.ui

import android.content.Context
import android.media.MediaRecorder
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.jallalix.moreon.data.ApiClient
import com.jallalix.moreon.data.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// Hands-free conversation loop running on a background thread.
//  - LISTEN: record an utterance, ended by silence; if the page's TTS is speaking,
//    the clip is discarded so the assistant's own voice isn't picked up. A clip
//    with real speech is transcribed by the server and sent as a chat message.
//  - WAIT: after sending, poll the tts() signal until the reply has been spoken
//    (or none started in time) before listening again.
class VoiceBridge(private val context: Context, private val api: ApiClient) {
    /**
     * These fields are written from the JavaScript bridge thread and read by the loop thread.
     */
    @Volatile private var active = false
    @Volatile private var token: String? = null
    @Volatile private var ttsPlaying = false
    var webView: WebView? = null
    // The current loop's thread: a loop left over from an earlier session stops even when voice is on again.
    @Volatile private var loop: Thread? = null
    private val running get() = active && loop === Thread.currentThread()

    // mic amplitude above this counts as speech.
    private val ampThreshold = 1800
    private val silenceMs = 1100L     // end an utterance after ~1.1s of quiet
    private val minSpeechMs = 350L    // ignore clicks/blips shorter than this
    private val maxUtterMs = 14_000L  // safety cap
    private val onsetWaitMs = 10_000L // give up if no speech starts

    @JavascriptInterface
    fun tts(playing: Boolean) { ttsPlaying = playing }

    @JavascriptInterface
    fun toggle(tok: String?) {
        if (active) {
            active = false
            setMic(false)
            toast("Voice off")
            return
        }
        var t = tok
        // A JavaScript null can arrive as the literal string "null", so it counts as no token.
        if (t.isNullOrBlank() || t == "null") t = null
        if (t == null) { toast("Log in first"); return }
        token = t
        active = true
        setMic(true)
        toast("Voice on — just talk")
        loop = Thread { runLoop() }.apply { isDaemon = true }
        loop?.start()
    }

    private fun runLoop() {
        while (running) {
            if (ttsPlaying) { sleep(150); continue }
            val file = recordUtterance() ?: continue
            // Voice was turned off mid-recording, so the clip is never transcribed.
            if (!running) { file.delete(); break }
            try {
                val text = runBlocking {
                    val base = Prefs(context).serverUrl
                    val tok = token!!
                    api.transcribe(base, tok, file.readBytes(), "rec.m4a")
                }
                if (text.isNotBlank()) {
                    injectAndSend(text)
                    waitOutReply()
                }
            } catch (e: Exception) {
                // Any transcription or network failure backs off briefly, then listening resumes.
                // The temp file is deleted either way.
                sleep(300)
            } finally {
                file.delete()
            }
        }
    }

    /**
     * After a send, hold recording until the reply has been spoken, so the
     * assistant's own voice is never transcribed. Gives up if no TTS starts
     * within the onset window.
     */
    private fun waitOutReply() {
        val start = System.currentTimeMillis()
        var seenTts = false
        // Refreshed on every poll while TTS plays, so it holds the last moment speech was seen.
        var lastTtsEnd = System.currentTimeMillis()
        sleep(700)   // let TTS / the fetch start before judging
        while (running) {
            val now = System.currentTimeMillis()
            if (ttsPlaying) { seenTts = true; lastTtsEnd = now }
            // reply finished being spoken (was spoken, now quiet for a while)
            if (seenTts && !ttsPlaying && now - lastTtsEnd > 1600) break
            // no reply within the onset window (chat failed / silent)
            if (!seenTts && now - start > onsetWaitMs) break
            sleep(150)
        }
        sleep(300)
    }

    private fun recordUtterance(): File? {
        val file = File.createTempFile("rec", ".m4a", context.cacheDir)
        val rec = MediaRecorder()
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setOutputFile(file.absolutePath)
        try { rec.prepare(); rec.start() } catch (e: Exception) {
            rec.release(); file.delete(); toast("Mic error: " + e.message)
            // A mic failure switches voice mode off entirely, which ends runLoop.
            active = false; setMic(false); return null
        }
        rec.maxAmplitude   // discard the initial reading

        val start = System.currentTimeMillis()
        var lastSound = -1L
        var firstSound = -1L
        var aborted = false
        while (running) {
            sleep(100)
            if (ttsPlaying) { aborted = true; break }   // TTS is speaking — drop this clip
            var amp = 0
            // A failed read counts as silence (amplitude 0).
            try { amp = rec.maxAmplitude } catch (e: Exception) {}
            val now = System.currentTimeMillis()
            val elapsed = now - start
            if (amp > ampThreshold) { if (firstSound < 0) firstSound = elapsed; lastSound = elapsed }
            // Silence is measured from the last loud sample. If the last loud reading is at 2300
            // ms, the loop stops once elapsed passes 3400 ms.
            if (firstSound >= 0 && (now - start - lastSound) > silenceMs) break
            if (elapsed > maxUtterMs) break
            // When this returns null, runLoop starts a fresh recording, so listening continues in
            // 10-second windows.
            if (firstSound < 0 && elapsed > onsetWaitMs) break   // never any speech
        }
        try { rec.stop() } catch (e: Exception) {}
        rec.release()
        // Only the loud span counts as speech. First sound at 500 ms and last at 800 ms gives 300
        // ms, which is under minSpeechMs, so the clip is dropped.
        if (aborted || firstSound < 0 || (lastSound - firstSound) < minSpeechMs) {
            file.delete(); return null
        }
        return file
    }

    private fun injectAndSend(text: String) {
        // Set the composer value and click #sendBtn so the page's own send handler runs.
        val safe = JSONObject.quote(text)
        // JSONObject.quote yields a quoted, escaped literal, so quotes or newlines in the
        // transcript stay inside the argument.
        val js = "(function(t){var el=document.getElementById('messageInput');" +
            "if(!el)return;el.value=t;el.dispatchEvent(new Event('input',{bubbles:true}));" +
            "var sb=document.getElementById('sendBtn');" +
            "if(sb){setTimeout(function(){sb.click();},60);}})($safe);"
        // evaluateJavascript must run on the WebView's UI thread, so the call is posted from the
        // loop thread.
        webView?.post { webView?.evaluateJavascript(js, null) }
    }

    private fun setMic(on: Boolean) {
        webView?.post {
            webView?.evaluateJavascript("window.__moSetMic&&window.__moSetMic(${if (on) "true" else "false"})", null)
        }
    }

    private fun toast(m: String) {
        webView?.post { Toast.makeText(context, m, Toast.LENGTH_SHORT).show() }
    }

    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) {} }
}
