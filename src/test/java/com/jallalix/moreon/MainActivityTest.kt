/*
 * Exercises MainActivity's web screen under Robolectric by calling the WebView clients' callbacks
 * by hand. The tests fake requests, load errors and permission prompts, then read the shadow
 * WebView's URL, its evaluated JavaScript and its JavaScript interfaces. Each test saves a server
 * URL in Prefs before building the activity and checks what the screen does with it.
 */
package com.jallalix.moreon

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.jallalix.moreon.data.ApiClient
import com.jallalix.moreon.data.Prefs
import com.jallalix.moreon.ui.VoiceBridge
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class MainActivityTest {
    private val server = StubServer().start()
    private lateinit var activity: MainActivity
    /**
     * Looked up on first use, after start has built the activity, anywhere in the decor view's
     * tree.
     */
    private val web by lazy { activity.window.decorView.find(WebView::class.java)!! }
    @get:Rule val screen = Screen { activity.window.decorView }

    @After fun stop() = server.stop()

    private fun start(url: String = server.url) {
        // Saved before the activity is built, because the first page loaded must be this URL.
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = url
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.idle()
    }

    /**
     * A hand-made request for the client callbacks; mainFrame false models a link followed inside
     * a frame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun failLoad() {
        // Reports a refused connection for the current URL, as a WebView would for an unreachable
        // server.
        shadowOf(web).webViewClient.onReceivedError(web, request(web.url!!), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        screen.idle()
    }

    @Test fun pageLoadsStaysInsideAndGoesBack() {
        start()
        assertEquals(server.url, shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, server.url)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("moreon-mobile-fix"))
        // True means the client took the link itself and loaded it in this WebView, as the next
        // check confirms.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("${server.url}/chat")))
        assertEquals("${server.url}/chat", web.url)
        // A frame's link to another site stays in its frame.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("http://elsewhere.example/", false)))
        assertEquals("${server.url}/chat", web.url)
        // The page's side: a real WebView records both pages in its history.
        shadowOf(web).pushEntryToHistory(server.url)
        shadowOf(web).pushEntryToHistory("${server.url}/chat")
        // After this history update, a back press must step the WebView back to the start page
        // instead of leaving it on /chat.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, web.url, false)
        screen.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(server.url, web.url)
    }

    @Test fun unreachablePageShowsRetry() {
        start()
        failLoad()
        // The WebView still finishes the failed load with its error page.
        shadowOf(web).webViewClient.onPageFinished(web, server.url)
        screen.idle()
        assertTrue("Can't reach MoreOn" in screen.texts())
        web.loadUrl("about:blank")
        screen.click("Retry")
        assertEquals(server.url, web.url)
        // Once a load of the server page starts and finishes, the error must be hidden again.
        shadowOf(web).webViewClient.onPageStarted(web, server.url, null)
        shadowOf(web).webViewClient.onPageFinished(web, server.url)
        screen.idle()
        assertFalse("Can't reach MoreOn" in screen.texts())
    }

    @Test fun serverDialogSavesTheTrimmedUrl() {
        start("http://unreachable.example")
        failLoad()
        // The root is looked up anew on each use, so this one Screen serves both dialogs opened
        // below.
        val dialog = Screen { ShadowDialog.getLatestDialog().window!!.decorView }
        screen.click("Server")
        dialog.type("Server URL", "http://other.example")
        dialog.click("Cancel")
        assertEquals("http://unreachable.example", Prefs(activity).serverUrl)
        screen.click("Server")
        // Typed with spaces and a trailing slash; Connect must save the trimmed URL in Prefs and
        // in the view model, and load it.
        dialog.type("Server URL", "  ${server.url}/ ")
        dialog.click("Connect")
        assertEquals(server.url, Prefs(activity).serverUrl)
        // ViewModelProvider(activity) returns the activity's existing AppViewModel, the same one
        // MainActivity created.
        assertEquals(server.url, ViewModelProvider(activity)[AppViewModel::class.java].serverUrl)
        assertEquals(server.url, web.url)
    }

    @Test fun onlyTheServersOwnPagesGetPermissionsAndTheBridge() {
        start()
        val granted = mutableListOf<String>()
        // Records the origin only on grant; deny does nothing, so refused origins never appear in
        // granted.
        fun ask(origin: String) = shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += origin }
            override fun deny() {}
        })
        ask("${server.url}/")
        ask("http://elsewhere.example/")
        assertEquals(listOf("${server.url}/"), granted)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("http://elsewhere.example/"))
        // Navigating to another site must remove the MoreOnVoice bridge, and returning to the
        // server must restore it.
        assertNull(shadowOf(web).getJavascriptInterface("MoreOnVoice"))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("${server.url}/chat"))
        assertNotNull(shadowOf(web).getJavascriptInterface("MoreOnVoice"))
    }

    @Test fun handsFreeVoiceTypesAndSendsTheWords() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        val bridge = shadowOf(web).getJavascriptInterface("MoreOnVoice") as VoiceBridge
        // A token of "null" must be refused with a "Log in first" toast.
        bridge.toggle("null")
        screen.idle()
        assertEquals("Log in first", ShadowToast.getTextOfLatestToast())
        // Registers directly through ApiClient to get a token that StubServer accepts, since this
        // screen has no native login.
        val token = runBlocking { ApiClient().register(server.url, "bo", "bo@example.com", "pw") }.accessToken
        Mic.words = "hello from the mic"
        bridge.toggle(token)
        // The transcript must reach the page as a JSON-quoted string inside evaluated JavaScript
        // that also names messageInput.
        screen.until { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("\"hello from the mic\"") }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("messageInput"))
        bridge.toggle(token)
        screen.idle()
        assertEquals("Voice off", ShadowToast.getTextOfLatestToast())
    }
}
