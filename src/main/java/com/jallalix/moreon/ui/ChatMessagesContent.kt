/*
 * Adds one MessageBubble item for each message in the UI state, reading the state each time it is
 * invoked.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.jallalix.moreon.UiState

class ChatMessagesContent(
    private val ui: State<UiState>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            items(ui.value.messages) { m -> MessageBubble(m) }
        }
    }
}
