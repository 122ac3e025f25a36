/*
 * Models the connection lifecycle as four singleton states plus Failed, which carries a
 * VpnFailure; title maps each state to a short display string.
 */
package com.zenronix.connectapp.domain

sealed class VpnStatus {
    data object Disconnected : VpnStatus()
    data object Connecting : VpnStatus()
    data object Connected : VpnStatus()
    data object Disconnecting : VpnStatus()
    data class Failed(val reason: VpnFailure) : VpnStatus()

    /**
     * The when is exhaustive over the sealed subclasses, so adding a state will not compile until
     * it has a title.
     */
    val title: String
        get() = when (this) {
            is Disconnected -> "Не подключено"
            is Connecting -> "Подключение..."
            is Connected -> "Подключено"
            is Disconnecting -> "Отключение..."
            is Failed -> "Ошибка"
        }
}
