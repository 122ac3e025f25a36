package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * access_token has no default, so a body without it fails decoding.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
)
