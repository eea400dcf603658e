/*
 * Serializable record of a model's name and size, decoding to an empty name and zero size when
 * fields are missing.
 */
package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

@Serializable data class ModelInfo(val name: String = "", val size: Long = 0)
