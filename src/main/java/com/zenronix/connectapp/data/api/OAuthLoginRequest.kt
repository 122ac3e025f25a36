/*
 * Request body for OAuth sign-in, serialized by kotlinx.serialization; each field is optional and
 * defaults to null.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four properties take snake_case JSON keys through SerialName.
 */
@Serializable
data class OAuthLoginRequest(
    val code: String? = null,
    val platform: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("ref_code") val refCode: String? = null,
    @SerialName("apple_user") val appleUser: AppleUserName? = null,
    @SerialName("code_verifier") val codeVerifier: String? = null
)
