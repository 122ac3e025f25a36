/*
 * Flow collector that calls the authorization callback for each Unit it receives.
 */
package com.zenronix.connectapp

import kotlinx.coroutines.flow.FlowCollector

internal class LoginAuthorizedCollector(
    private val onAuthorized: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onAuthorized()
    }
}
