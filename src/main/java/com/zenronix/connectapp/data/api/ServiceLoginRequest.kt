/*
 * Sign-in body holding an email and a password, encoded by kotlinx.serialization under the
 * property names.
 */
package com.zenronix.connectapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ServiceLoginRequest(
    val email: String,
    val password: String,
)
