// Stand-in for the app's backend, for tests and the start command: the records it keeps in memory.
// Tests read them through BackendServer's lookups; they are immutable snapshots.
package com.zenronix.connectapp.stubs.backend

import java.time.Instant

/** One way of signing in, bound to one user. provider is telegram, google, yandex, apple or service. */
data class Identity(
    val provider: String,
    val providerUserId: String,
    val email: String? = null,
    val displayName: String? = null,
)

data class Org(val id: Int, val name: String)

data class User(
    val id: Int,
    val firstName: String?,
    val lastName: String?,
    val hasPhoto: Boolean,
    val identities: List<Identity>,
    val deleted: Boolean = false,
    /** Set only by BackendServer.activateSubscription; active while in the future. */
    val subscriptionExpiresAt: Instant? = null,
    val org: Org? = null,
    /** "owner" or "member" while org is set. */
    val orgRole: String? = null,
    val channelPush: Boolean = true,
)
