/*
 * Serializable Org record with an integer id and a name; neither has a default.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrgDto(
    val id: Int,
    val name: String,
)
