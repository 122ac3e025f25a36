/*
 * Subscription as the API returns it: only is_active is required, and the other fields decode to
 * null when missing.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    @SerialName("is_active") val isActive: Boolean,
    val status: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("plan_name") val planName: String? = null,
)
