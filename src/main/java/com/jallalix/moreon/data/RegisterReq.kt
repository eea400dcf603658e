/*
 * Serializable registration payload of username, email and password, where each field is required
 * because none has a default.
 */
package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

@Serializable data class RegisterReq(val username: String, val email: String, val password: String)
