/*
 * Draws the voice input icon, showing a stop symbol while recording and a microphone otherwise.
 */
package com.jallalix.moreon.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jallalix.moreon.UiState

@Composable
fun VoiceInputIcon(ui: State<UiState>) {
    Icon(
        if (ui.value.recording) Icons.Filled.Stop else Icons.Filled.Mic,
        contentDescription = "Voice input",
        tint = if (ui.value.recording) MaterialTheme.colorScheme.error else LocalContentColor.current,
    )
}
