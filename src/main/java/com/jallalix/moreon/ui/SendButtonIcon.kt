/*
 * Chooses what the send button shows from the streaming flag.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallalix.moreon.UiState

@Composable
fun SendButtonIcon(ui: State<UiState>) {
    // While streaming is set, a spinner replaces the send icon, so the button shows progress
    // instead of the send action.
    if (ui.value.streaming) {
        // The 20 dp size with a 2 dp stroke keeps the spinner near the 24 dp default icon size.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Send, contentDescription = "Send")
    }
}
