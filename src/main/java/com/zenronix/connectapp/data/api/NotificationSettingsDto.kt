/*
 * Models notification preferences for JSON through kotlinx.serialization: three topic toggles and
 * three delivery-channel toggles, with snake_case wire names.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any field missing from decoded JSON takes these defaults, so news and email start off.
 */
@Serializable
data class NotificationSettingsDto(
    @SerialName("subscription_expiring") val subscriptionExpiring: Boolean = true,
    val payment: Boolean = true,
    val news: Boolean = false,
    @SerialName("channel_telegram") val channelTelegram: Boolean = true,
    @SerialName("channel_push") val channelPush: Boolean = true,
    @SerialName("channel_email") val channelEmail: Boolean = false,
)
