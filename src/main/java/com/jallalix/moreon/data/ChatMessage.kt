package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

/**
 * streaming is true while the assistant's reply is still arriving.
 */
@Serializable data class ChatMessage(val role: String, val content: String, val streaming: Boolean = false)
