/*
 * Treats the mic button as a toggle driven by the recording flag in the UI state.
 */
package com.jallalix.moreon.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallalix.moreon.AppViewModel
import com.jallalix.moreon.UiState

class MicButtonClick(
    private val vm: AppViewModel,
    private val onRequestMic: (() -> Unit) -> Unit,
    private val ui: State<UiState>,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // While recording, it stops and writes the transcription into the input field; otherwise
        // the start call is handed to onRequestMic, which decides whether and when it runs.
        if (ui.value.recording) {
            vm.stopRecordingAndTranscribe { input.value = it }
        } else {
            onRequestMic { vm.startRecording() }
        }
    }
}
