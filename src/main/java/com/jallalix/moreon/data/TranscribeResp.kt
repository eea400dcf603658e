/*
 * Serializable transcription response holding the text, which decodes to an empty string when the
 * field is missing.
 */
package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

@Serializable data class TranscribeResp(val text: String = "")
