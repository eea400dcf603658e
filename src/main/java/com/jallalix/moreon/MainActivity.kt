/*
 * Opens the server's web UI in WebScreen at the view model's serverUrl and passes server changes
 * back to setServer. Only the microphone and camera permissions not yet granted are requested, and
 * the screen is set at once without waiting for the answer.
 */
package com.jallalix.moreon

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.jallalix.moreon.ui.WebScreen

/** The launcher: the server's web UI with the hands-free voice bridge. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[AppViewModel::class.java]
        val missing = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        setContent { WebScreen(vm.serverUrl) { vm.setServer(it) } }
    }
}
