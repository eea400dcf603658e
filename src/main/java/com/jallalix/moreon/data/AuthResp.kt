/*
 * Decodes the login and register answer; a user without a username decodes with an empty name.
 */
package com.jallalix.moreon.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer to login and register.
 */
@Serializable data class AuthResp(@SerialName("access_token") val accessToken: String, val user: User) {
    @Serializable data class User(val username: String = "")
}
