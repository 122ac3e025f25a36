/*
 * Serializable organization plus role string; any role other than exactly "owner" counts as
 * non-owner and gets the non-owner label.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeOrgDto(
    val org: OrgDto,
    val role: String,
) {
    val isOwner: Boolean get() = role == "owner"
    val roleTitle: String get() = if (isOwner) "владелец" else "участник"
}
