/*
 * Serializable linked sign-in identity; JSON snake_case keys map to properties, and a missing
 * email or display name decodes as null.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentityDto(
    @SerialName("provider") val provider: String,
    @SerialName("provider_user_id") val providerUserId: String,
    val email: String? = null,
    @SerialName("display_name") val displayName: String? = null,
) {
    /**
     * Unlisted providers fall back to the raw value with its first character uppercased, e.g. "vk"
     * gives "Vk".
     */
    val providerTitle: String get() = when (provider) {
        "google" -> "Google"
        "yandex" -> "Яндекс"
        "telegram" -> "Telegram"
        "apple" -> "Apple"
        else -> provider.replaceFirstChar { it.uppercase() }
    }
}
