/*
 * Adds two actions to a top-bar row: a voice toggle whose icon follows the ttsEnabled flag, and a
 * log-out button.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jallalix.moreon.AppViewModel
import com.jallalix.moreon.UiState

@Composable
fun RowScope.ChatTopBarActions(
    vm: AppViewModel,
    ui: State<UiState>,
) {
    // The click only asks the view model to toggle; the icon changes only when ui carries a new
    // ttsEnabled value, since it is read from state rather than set here.
    IconButton(onClick = { vm.toggleTts() }) {
        Icon(
            if (ui.value.ttsEnabled) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
            contentDescription = "Toggle voice",
        )
    }
    TextButton(onClick = { vm.logout() }) { Text("Log out") }
}
