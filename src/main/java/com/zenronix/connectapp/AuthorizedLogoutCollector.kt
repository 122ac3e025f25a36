/*
 * Flow collector that calls the logout callback once for each Unit it receives.
 */
package com.zenronix.connectapp

import kotlinx.coroutines.flow.FlowCollector

internal class AuthorizedLogoutCollector(
    private val onLoggedOut: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onLoggedOut()
    }
}
