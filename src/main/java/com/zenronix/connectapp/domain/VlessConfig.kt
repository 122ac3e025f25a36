package com.zenronix.connectapp.domain

/**
 * Structured VLESS + Reality connection parameters.
 * Only the scoped subset used by this app is modeled; unknown query
 * parameters are ignored safely.
 */
data class VlessConfig(
    val uuid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val publicKey: String,       // Reality pbk
    val shortId: String = "",    // Reality sid (may be empty)
    val fingerprint: String = "chrome", // uTLS fp, defaults to chrome
    val flow: String = "",       // flow (may be empty)
    val network: String = "tcp", // type - only "tcp" supported in this scope
    val label: String = ""       // # fragment
)
