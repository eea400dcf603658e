/*
 * Shows the login screen or the chat, chosen afresh from the view model's ui state on every
 * change, and makes the chat's microphone actions wait on the RECORD_AUDIO permission.
 */
package com.jallalix.moreon

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModelProvider
import com.jallalix.moreon.ui.ChatScreen
import com.jallalix.moreon.ui.LoginScreen

/** The native screens: log in or register, then the chat. */
class ChatActivity : ComponentActivity() {
    /**
     * The action waiting on a permission answer; only one is kept, so a second request before the
     * answer replaces the first.
     */
    private var afterMic: (() -> Unit)? = null
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) afterMic?.invoke()
        // Cleared whether the permission was granted or refused, so a refused action never runs on
        // some later grant.
        afterMic = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[AppViewModel::class.java]
        setContent {
            val ui = vm.ui.collectAsState()
            if (ui.value.loggedIn) ChatScreen(vm, ui, ::requestMic) else LoginScreen(vm, ui)
        }
    }

    private fun requestMic(then: () -> Unit) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) then()
        else { afterMic = then; askMic.launch(Manifest.permission.RECORD_AUDIO) }
    }
}
