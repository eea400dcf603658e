/*
 * Shows a server's web UI inside a WebView wrapped for Compose, and adapts its layout for a phone
 * by injecting script after every page load. The state value currentUrl is both the address that
 * gets loaded and the origin that the voice bridge and permission checks compare against. Before
 * each main-frame navigation (link, back, retry, server change, update), bindVoiceBridge adds or
 * removes the MoreOnVoice interface. Load errors on the main frame set failed, which draws an
 * overlay with Retry and a server dialog; Connect rewrites currentUrl, reports it through
 * onChangeServer and reloads.
 */
package com.jallalix.moreon.ui

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.jallalix.moreon.data.ApiClient

/**
 * Script that runs fix() at once and again at 400, 1000, 2200 and 4000 ms, so elements the page
 * renders late are still handled; each pass can repeat without piling up, because the style
 * element is checked by id, buttons carry data-moBound and the play hook is guarded by
 * __moAudioHook. Large canvases outside the avatar container are hidden. The avatar box gets
 * height max(300, 60% of innerHeight), so an 800px viewport gives 480px. Mic buttons are replaced
 * by clones, which drops the page's own listeners, and media play events are reported through
 * MoreOnVoice.tts.
 */
private const val PAGE_FIX_JS = """
(function(){
  function fix(){
    try{
      // Hide any stray full-screen canvas EXCEPT the avatar's (kept contained below).
      document.querySelectorAll('canvas').forEach(function(c){
        if(c.closest('#friend-3d-container')) return;
        var r=c.getBoundingClientRect();
        if(r.width>=window.innerWidth*0.7 && r.height>=window.innerHeight*0.55){
          c.style.setProperty('display','none','important');
        }
      });
      if(!document.getElementById('moreon-mobile-fix')){
        var s=document.createElement('style');
        s.id='moreon-mobile-fix';
        s.textContent=
          '.shell{grid-template-columns:1fr !important;height:auto !important;min-height:calc(100vh - 48px) !important;overflow:visible !important}'+
          '.friend-panel,.avatar-panel,#avatarPanel,.avatar-stage{display:none !important}'+
          '.sidebar:not(.mobile-open){display:none !important}'+   /* collapsed sidebar stacked above the avatar in single-col grid */
          '.shell{grid-template-rows:auto !important}'+
          '.center-col{width:100% !important;min-width:0 !important}'+
          '#friend-3d-container{display:block !important;width:100% !important;height:520px;overflow:hidden !important;position:relative !important;flex:0 0 auto !important;background:var(--bg-alt) !important}'+
          '#friend-3d-container canvas{display:block !important}'+
          '.topbar{overflow-x:auto !important;max-width:100% !important}'+
          'html,body{overflow-y:auto !important;overflow-x:hidden !important;max-width:100% !important;height:auto !important;background:var(--bg,#0f1115) !important}';
        document.head.appendChild(s);
      }
      // Move the avatar panel to the top of the chat column and lock its height.
      // The avatar's ResizeObserver only re-fits the renderer when the container
      // size CHANGES, so if the canvas is still full-height we nudge the height
      // to force a re-fit (otherwise the figure sits at the bottom of a tall canvas).
      var av=document.getElementById('friend-3d-container');
      var col=document.querySelector('.center-col');
      if(av){
        if(col && av.parentNode!==col){ col.insertBefore(av, col.firstChild); }
        // vh units compute to 0 in this WebView, so use a pixel height (~60% of viewport).
        var H=Math.max(300, Math.round(window.innerHeight*0.60));
        av.style.setProperty('height', H+'px','important');
        av.style.setProperty('overflow','hidden','important');
        // Force avatar.js to re-fit the renderer if the canvas doesn't match the panel.
        var cv=av.querySelector('canvas');
        if(cv && Math.abs(cv.clientHeight-av.clientHeight)>24){
          av.style.height=(H-2)+'px'; av.getBoundingClientRect();
          setTimeout(function(){ if(av) av.style.setProperty('height', H+'px','important'); }, 24);
        }
      }
      window.__moMicBtns = window.__moMicBtns || [];
      ['voiceBtn','inputVoice'].forEach(function(id){
        var vb=document.getElementById(id);
        if(vb && !vb.dataset.moBound && window.MoreOnVoice){
          vb.dataset.moBound='1';
          var nb=vb.cloneNode(true); vb.parentNode.replaceChild(nb,vb); nb.dataset.moBound='1';
          window.__moMicBtns.push(nb);
          nb.addEventListener('click', function(e){
            e.preventDefault(); e.stopPropagation();
            MoreOnVoice.toggle(localStorage.getItem('moreon_token'));
          });
        }
      });
      window.__moSetMic=function(on){
        (window.__moMicBtns||[]).forEach(function(b){ b.textContent=on?'● Voice':'Mic'; b.style.color=on?'#37e0a0':''; });
      };
      if(!window.__moAudioHook){
        window.__moAudioHook=1;
        var P=HTMLMediaElement.prototype.play;
        HTMLMediaElement.prototype.play=function(){
          var el=this;
          try{
            el.addEventListener('playing',function(){ if(window.MoreOnVoice)MoreOnVoice.tts(true); },{once:true});
            el.addEventListener('ended',function(){ if(window.MoreOnVoice)MoreOnVoice.tts(false); },{once:true});
            el.addEventListener('error',function(){ if(window.MoreOnVoice)MoreOnVoice.tts(false); },{once:true});
          }catch(e){}
          return P.apply(this,arguments);
        };
      }
    }catch(e){}
  }
  fix();
  [400,1000,2200,4000].forEach(function(t){setTimeout(fix,t);});
})();
"""

private fun sameOrigin(url: String?, base: String): Boolean {
    if (url == null) return false
    val a = Uri.parse(url)
    val b = Uri.parse(base)
    // Fills in the scheme's default port when none is given; other schemes fall back to -1 on both
    // sides, so two such URLs without explicit ports compare equal on port.
    fun port(u: Uri): Int = if (u.port != -1) u.port else when (u.scheme?.lowercase()) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }
    return a.scheme != null && a.host != null &&
        a.scheme.equals(b.scheme, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        port(a) == port(b)
}

/** Exposes the voice bridge only to pages served by the configured MoreOn server. */
private fun bindVoiceBridge(wv: WebView, bridge: Any, url: String?, base: String) {
    // Called before the target page loads, because an interface added or removed on the WebView is
    // only seen by the page's script once a new page loads.
    if (sameOrigin(url, base)) wv.addJavascriptInterface(bridge, "MoreOnVoice")
    else wv.removeJavascriptInterface("MoreOnVoice")
}

/** Loads the MoreOn web UI in a WebView and grants the server page's mic/camera permission prompts. */
@Composable
fun WebScreen(initialUrl: String, onChangeServer: (String) -> Unit) {
    val ctx = LocalContext.current
    // Client and bridge are remembered so that recomposition keeps the same VoiceBridge that was
    // attached to the WebView.
    val client = remember { ApiClient() }
    val bridge = remember { VoiceBridge(ctx, client) }
    // Set by the AndroidView factory and null until then, so the back, retry and connect handlers
    // do nothing before the view exists.
    var web by remember { mutableStateOf<WebView?>(null) }
    var canBack by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Starts as initialUrl and is only replaced by the server dialog; it serves as the base origin
    // for every sameOrigin check.
    var currentUrl by remember { mutableStateOf(initialUrl) }

    // Only intercepts back while the WebView has history; otherwise the system back action goes
    // ahead.
    BackHandler(enabled = canBack) {
        web?.let { wv ->
            val history = wv.copyBackForwardList()
            // Reads the history entry one before the current index, which is the page goBack will
            // show, and binds the bridge for its origin first; a missing entry gives a null url,
            // which removes the interface.
            bindVoiceBridge(wv, bridge, history.getItemAtIndex(history.currentIndex - 1)?.url, currentUrl)
            wv.goBack()
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { c ->
                WebView.setWebContentsDebuggingEnabled((c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView(c).also { wv ->
                    web = wv
                    // Gives the bridge a reference to this WebView.
                    bridge.webView = wv
                    // Added before the first load, since that first page is currentUrl itself and
                    // so always passes the origin check.
                    wv.addJavascriptInterface(bridge, "MoreOnVoice")
                    val s = wv.settings
                    s.javaScriptEnabled = true
                    s.domStorageEnabled = true           // localStorage.moreon_token
                    s.databaseEnabled = true
                    // Lets page script start audio playback without a tap, which the play hook in
                    // PAGE_FIX_JS relies on to report speech.
                    s.mediaPlaybackRequiresUserGesture = false
                    s.allowFileAccess = true
                    s.allowContentAccess = true
                    s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // Appends a marker to the default user agent rather than replacing it.
                    s.userAgentString = s.userAgentString + " MoreOnAndroid"
                    s.setSupportMultipleWindows(false)
                    s.javaScriptCanOpenWindowsAutomatically = false

                    wv.webViewClient = object : WebViewClient() {
                        // Keep all navigation inside this WebView.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // A frame navigates itself; loading its link here would make it the main page.
                            if (!request.isForMainFrame) return false
                            // Rebinds for the link's origin before loading, so a page from another
                            // origin loads without the interface.
                            bindVoiceBridge(view, bridge, request.url.toString(), currentUrl)
                            view.loadUrl(request.url.toString())
                            // Returning true cancels the original navigation, since loadUrl above
                            // has already started it.
                            return true
                        }
                        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                            // Refreshed on every history change, which is what turns the
                            // BackHandler on and off.
                            canBack = view.canGoBack()
                        }
                        // A failed load still finishes (with the error page), so only a new load clears the error.
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            failed = false
                        }
                        // Runs after error pages too; the script's guards keep repeated runs from
                        // stacking styles or listeners.
                        override fun onPageFinished(view: WebView, url: String?) {
                            // Make the real site usable on a phone (see PAGE_FIX_JS).
                            view.evaluateJavascript(PAGE_FIX_JS, null)
                        }
                        override fun onReceivedError(
                            view: WebView, request: WebResourceRequest, error: WebResourceError
                        ) {
                            // Failed subresources such as images or scripts are ignored, so only a
                            // failed page load shows the overlay.
                            if (request.isForMainFrame) failed = true
                        }
                    }
                    wv.webChromeClient = object : WebChromeClient() {
                        // Grant what the MoreOn server page asks for (mic/camera); deny other origins.
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // Grants every requested resource, but only when the asking origin
                            // matches currentUrl.
                            if (sameOrigin(request.origin?.toString(), currentUrl)) request.grant(request.resources)
                            else request.deny()
                        }
                        override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                            // Returning true marks the message as handled after writing it to the
                            // log with its line number.
                            Log.i("MoreOnWeb", "console " + m.message() + " @" + m.lineNumber()); return true
                        }
                    }
                    wv.loadUrl(currentUrl)
                }
            },
            // Keep the page below the status bar.
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            update = {
                bindVoiceBridge(it, bridge, currentUrl, currentUrl)
                it.loadUrl(currentUrl)
            },
        )

        // Declared after the AndroidView inside the Box, so it is drawn over the WebView and hides
        // it.
        if (failed) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Can't reach MoreOn", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(6.dp))
                    Text("Make sure the MoreOn server is running and on the same network.",
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Retry rebinds and reloads the same address; onPageStarted then clears
                        // failed, removing the overlay.
                        OutlinedButton(onClick = {
                            web?.let { wv ->
                                bindVoiceBridge(wv, bridge, currentUrl, currentUrl)
                                wv.loadUrl(currentUrl)
                            }
                        }) { Text("Retry") }
                        // Opens the dialog below without leaving the error overlay.
                        Button(onClick = { showSettings = true }) { Text("Server") }
                    }
                }
            }
        }
    }

    if (showSettings) {
        // Remembered only while the dialog is in composition, so each time it opens the draft
        // starts from the current currentUrl.
        var draft by remember { mutableStateOf(currentUrl) }
        Dialog(onDismissRequest = { showSettings = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("MoreOn server", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(value = draft, onValueChange = { draft = it },
                        label = { Text("Server URL") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { showSettings = false }) { Text("Cancel") }
                        Button(onClick = {
                            currentUrl = draft.trim().trimEnd('/')
                            onChangeServer(currentUrl)
                            web?.let { wv ->
                                bindVoiceBridge(wv, bridge, currentUrl, currentUrl)
                                // Changing currentUrl also reruns the AndroidView update block,
                                // which binds and loads the same address.
                                wv.loadUrl(currentUrl)
                            }
                            showSettings = false
                        }) { Text("Connect") }
                    }
                }
            }
        }
    }
}
