/*
 * Drives ChatActivity under Robolectric through the Screen rule, against a StubServer that replies
 * "Turn N: you said ..." and speaks silent WAVs, with the Mic shadow in place of the recorder.
 * Most tests register ann, then check the saved Prefs and the drawn texts.
 */
package com.jallalix.moreon

import android.Manifest
import com.jallalix.moreon.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class ChatActivityTest {
    private val server = StubServer().start()
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Built on first access, so a test can set shadows such as the media info provider before
     * onCreate runs.
     */
    private val activity by lazy { Robolectric.buildActivity(ChatActivity::class.java).setup().get() }
    @get:Rule val screen = Screen { activity.window.decorView }

    @After fun stop() = server.stop()

    private fun register(password: String = "secret") {
        // The spaces and trailing slash are deliberate; the first test expects them trimmed in the
        // saved URL.
        screen.type("Server URL", " ${server.url}/ ")
        screen.type("Username (to register)", "ann")
        screen.type("Email", "ann@example.com")
        screen.type("Password", password)
        screen.click("Register")
        // "Message" is the chat input's label, so its appearance means the chat has replaced the
        // login screen.
        screen.until { "Message" in screen.texts() }
    }

    private fun send(text: String) {
        screen.type("Message", text)
        screen.click("Send")
        screen.until { "Send" in screen.texts() }
    }

    @Test fun registerOpensTheChatAndKeepsTheAccount() {
        register()
        assertEquals(server.url, Prefs(app).serverUrl)
        assertEquals("ann", Prefs(app).username)
        assertTrue(Prefs(app).token != null)
    }

    @Test fun refusedLoginShowsTheServersErrorUntilDismissed() {
        register()
        screen.click("Log out")
        screen.type("Email", "ann@example.com")
        screen.type("Password", "wrong")
        screen.click("Log in")
        screen.until { "Incorrect email or password" in screen.texts() }
        screen.click("Dismiss")
        assertFalse("Incorrect email or password" in screen.texts())
        screen.click("Register")
        screen.until { "Username or email already registered" in screen.texts() }
    }

    @Test fun repliesStreamInOneConversation() {
        register()
        send("hello there")
        assertEquals("", screen.field("Message"))
        send("and again")
        val shown = screen.texts()
        // Rising turn numbers show that the second request named the first one's conversation id;
        // messages of at most 80 characters route to "stub-small".
        assertTrue(shown.containsAll(listOf("hello there", "Turn 1: you said \"hello there\"", "and again", "Turn 2: you said \"and again\"", "model: stub-small")))
        assertTrue(shown.indexOf("hello there") < shown.indexOf("and again"))
    }

    @Test fun blankMessageIsNotSent() {
        register()
        send("   ")
        // A blank message must not reach the server, so no conversation is created.
        assertEquals(0, server.conversations.size)
        assertFalse(screen.texts().any { it.startsWith("Turn") })
    }

    @Test fun serverErrorEventShowsAsTheError() {
        register()
        send("first")
        // Emptying the server's conversations makes the next send name an unknown id, which the
        // server answers with an error event, "Conversation not found".
        server.conversations.clear()
        send("second")
        assertTrue("Conversation not found" in screen.texts())
    }

    @Test fun spokenReplyPlaysTheServersAudio() {
        var played: ByteArray? = null
        ShadowMediaPlayer.setMediaInfoProvider {
            played = activity.cacheDir.listFiles()!!.first { it.name.startsWith("tts") }.readBytes()
            ShadowMediaPlayer.MediaInfo(1000, 0)
        }
        register()
        screen.click("Toggle voice")
        send("hi")
        screen.until { played != null }
        // StubServer's WAV is a 44-byte header plus 800 bytes per character; the 21-character
        // reply "Turn 1: you said "hi"" makes 44 + 16800 = 16844 bytes.
        assertEquals(44 + "Turn 1: you said \"hi\"".length * 800, played!!.size)
    }

    @Test fun voiceInputPutsTheWordsInTheField() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Mic.words = "what time is it"
        register()
        screen.click("Voice input")
        assertTrue(activity.cacheDir.listFiles()!!.any { it.name.startsWith("rec") })
        // Stopping makes Mic write its words into the recording, and StubServer's transcription
        // returns that file's text.
        screen.click("Voice input")
        screen.until { screen.field("Message") == "what time is it" }
    }

    @Test fun logOutReturnsToLoginAndKeepsTheServer() {
        register()
        screen.click("Log out")
        assertTrue("Log in" in screen.texts())
        assertNull(Prefs(app).token)
        assertEquals(server.url, Prefs(app).serverUrl)
    }
}
