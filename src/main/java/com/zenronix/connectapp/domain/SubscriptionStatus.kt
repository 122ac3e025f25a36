package com.zenronix.connectapp.domain

/**
 * Состояние подписки.
 */
data class SubscriptionStatus(
    val isActive: Boolean,
    val status: String?,
    val expiresAt: String?,
    val planName: String?
)
