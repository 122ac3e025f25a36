package com.zenronix.connectapp.ui.home

import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.domain.SubscriptionStatus
import com.zenronix.connectapp.domain.VpnStatus

/**
 * Чистый снимок состояния главного экрана.
 */
data class HomeUiState(
    val status: VpnStatus = VpnStatus.Disconnected,
    val subscription: SubscriptionStatus? = null,
    val servers: List<ServerInfo> = emptyList(),
    val selectedServerName: String? = null,
    val routing: RoutingSettings = RoutingSettings(),
    val loadingSubscription: Boolean = true,
    val loadingServers: Boolean = false,
    val errorMessage: String? = null,
    val serversError: String? = null,
    /** Подписка не загрузилась. */
    val subscriptionFailed: Boolean = false,
    /** Авто-режим: выбор сервера ведёт само приложение. */
    val autoMode: Boolean = false,
)
