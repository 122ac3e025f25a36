/*
 * Sign-in body carrying a single token under the JSON key id_token.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelegramLoginRequest(
    @SerialName("id_token") val idToken: String,
)
