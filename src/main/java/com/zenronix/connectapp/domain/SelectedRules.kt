/*
 * Holds the geosite categories, domains and geoip categories that make up a set of routing rules.
 */
package com.zenronix.connectapp.domain

data class SelectedRules(
    val geositeCategories: List<String>,
    val domains: List<String>,
    val geoipCategories: List<String> = emptyList(),
)
