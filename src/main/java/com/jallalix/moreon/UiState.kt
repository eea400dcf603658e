/*
 * One immutable snapshot of what the native screens draw; the defaults describe a logged-out, idle
 * screen with no messages.
 */
package com.jallalix.moreon

import com.jallalix.moreon.data.ChatMessage

data class UiState(
    val loggedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val streaming: Boolean = false,
    val modelLabel: String? = null,
    val conversationId: String? = null,
    val ttsEnabled: Boolean = false,
    val recording: Boolean = false,
)
