/*
 * Contract for obtaining a new token string through a suspending call.
 */
package com.zenronix.connectapp.data.auth

interface TokenRefresher {
    suspend fun refreshToken(): String
}
