/*
 * Holds one server entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * to camelCase properties.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing and then decode as null, but id, name, host, port and
 * vless_uri must be present or decoding fails.
 */
@Serializable
data class ServerDto(
    val id: Int,
    val name: String,
    val country: String? = null,
    val city: String? = null,
    @SerialName("flag_emoji") val flagEmoji: String? = null,
    val host: String,
    val port: Int,
    @SerialName("vless_uri") val vlessUri: String,
    val status: String? = null,
    @SerialName("online_users") val onlineUsers: Int? = null,
    val recommended: Boolean? = null,
)
