/*
 * Carries an update holding only the push-channel toggle; it has no default, so decoding requires
 * channel_push.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsUpdate(
    @SerialName("channel_push") val channelPush: Boolean,
)
