/*
 * Holds the current VPN status as a process-wide singleton: writers call update and readers
 * collect status, which starts as Disconnected.
 */
package com.zenronix.connectapp.data.vpn

import com.zenronix.connectapp.domain.VpnStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared VPN state. */
object VpnStateStore {
    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * StateFlow conflates equal values, so setting the current status again notifies no collector.
     */
    fun update(status: VpnStatus) {
        _status.value = status
    }
}
