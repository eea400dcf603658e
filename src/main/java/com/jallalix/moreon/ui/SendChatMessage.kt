/*
 * Sends the trimmed input to the view model, then clears the field.
 */
package com.jallalix.moreon.ui

import androidx.compose.runtime.MutableState
import com.jallalix.moreon.AppViewModel

class SendChatMessage(
    private val vm: AppViewModel,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Input made only of spaces is passed on as an empty string.
        vm.send(input.value.trim())
        input.value = ""
    }
}
