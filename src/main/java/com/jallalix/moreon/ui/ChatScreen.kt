/*
 * Lays out the chat in a column: a top row, the message list taking all spare height, an error
 * line, then the input row. The draft text lives in local remembered state that is handed to the
 * mic and send handlers. Microphone use goes through onRequestMic, so the hosting activity can ask
 * for permission first.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallalix.moreon.AppViewModel
import com.jallalix.moreon.UiState

/** The chat: top bar (model label, voice toggle, log out), messages, error, input with mic and send. */
@Composable
fun ChatScreen(vm: AppViewModel, ui: State<UiState>, onRequestMic: (() -> Unit) -> Unit) {
    // This is kept across recompositions only; logging out swaps ChatScreen for LoginScreen, so
    // any draft is lost.
    val input = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to "MoreOn" until a model label is known.
            Text(ui.value.modelLabel ?: "MoreOn", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            ChatTopBarActions(vm, ui)
        }
        LazyColumn(Modifier.weight(1f), content = ChatMessagesContent(ui))
        ErrorLine(vm, ui)
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, ChatInputUpdate(input), Modifier.weight(1f), label = { Text("Message") })
            IconButton(onClick = MicButtonClick(vm, onRequestMic, ui, input)) { VoiceInputIcon(ui) }
            IconButton(onClick = SendChatMessage(vm, input)) { SendButtonIcon(ui) }
        }
    }
}
