package com.zenronix.connectapp.domain

/**
 * Defaults give FULL routing with no services selected.
 */
data class RoutingSettings(
    val mode: RoutingMode = RoutingMode.FULL,
    /** Selected service ids when mode == SELECTIVE */
    val selectedServices: Set<String> = emptySet(),
)
