package com.zenronix.connectapp.domain

/**
 * A selectable group of services for selective routing mode.
 */
data class RoutingService(
    val id: String,
    val title: String,
    val iconName: String,
    val geositeCategories: List<String>,
    val domains: List<String>,
    /** Geoip categories routed for this service. */
    val geoipCategories: List<String> = emptyList(),
)
