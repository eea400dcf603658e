package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

/**
 * A null conversation_id starts a new conversation.
 */
@Serializable data class ChatReq(val message: String, val conversation_id: String? = null)
