/*
 * The JSON body ApiClient.login posts to /api/auth/login.
 */
package com.jallalix.moreon.data

import kotlinx.serialization.Serializable

@Serializable data class LoginReq(val email: String, val password: String)
