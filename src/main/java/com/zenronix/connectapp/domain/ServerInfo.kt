/*
 * Describes one VPN server and derives its display subtitle.
 */
package com.zenronix.connectapp.domain

data class ServerInfo(
    val id: Int,
    val name: String,
    val country: String?,
    val city: String?,
    val flagEmoji: String?,
    val host: String,
    val port: Int,
    val vlessUri: String,
    val status: String? = null,
    val recommended: Boolean? = null,
) {
    /**
     * Joins the non-blank city and country with a comma, e.g. "Riga, Latvia"; if both are null or
     * blank, the subtitle falls back to host.
     */
    val subtitle: String
        get() = listOfNotNull(city, country)
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifEmpty { host }
}
