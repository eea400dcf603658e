package com.jallalix.moreon.ui

import androidx.compose.runtime.MutableState

/** Stores the given text in [input]. */
class ChatInputUpdate(
    private val input: MutableState<String>,
) : (String) -> Unit {
    /**
     * Replaces the whole input text, so anything typed earlier is dropped.
     */
    override fun invoke(text: String) {
        input.value = text
    }
}
