/*
 * Request body pairing an Apple authorization code with its PKCE code verifier.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppleCodeExchangeRequest(
    val code: String,
    @SerialName("code_verifier") val codeVerifier: String,
)
