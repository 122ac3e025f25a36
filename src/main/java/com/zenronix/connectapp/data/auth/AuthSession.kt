/*
 * Decides whether the stored token is old enough to swap for a new one, and maps the refresh
 * result to an Outcome that the caller acts on.
 */
package com.zenronix.connectapp.data.auth

import com.zenronix.connectapp.data.api.ApiException

/**
 * Тихое продление сессии: когда с выдачи токена (`iat`) прошло [REFRESH_AFTER_SECONDS],
 * токен меняется на свежий через [TokenRefresher].
 */
class AuthSession(
    private val tokens: TokenHolder,
    private val refresher: TokenRefresher,
) {
    sealed interface Outcome {
        /** The token is still fresh, or its age can't be read; nothing was sent. */
        data object NotDue : Outcome
        data object Refreshed : Outcome
        /** No token, or the server refused it (401): the session is over. */
        data object Expired : Outcome
        /** The refresh failed for another reason; the old token is kept. */
        data class Failed(val message: String?) : Outcome
    }

    /**
     * Reads the token, then its iat, then compares the age; the refresher is called only when all
     * three checks allow it.
     */
    suspend fun refreshIfDue(): Outcome {
        val jwt = tokens.jwt ?: return Outcome.Expired
        val issuedAt = Jwt.issuedAt(jwt) ?: return Outcome.NotDue
        // Example: a token issued at 1,000,000 s, checked at 1,086,399 s, is 86,399 s old, below
        // 86,400, so the result is NotDue. One second later the token is refreshed.
        if (System.currentTimeMillis() / 1000 - issuedAt < REFRESH_AFTER_SECONDS) return Outcome.NotDue
        return try {
            // Even on Expired the holder keeps the old token, because nothing here clears it.
            tokens.jwt = refresher.refreshToken()
            Outcome.Refreshed
        } catch (e: ApiException) {
            // Only ApiException is caught; any other exception reaches the caller.
            if (e.statusCode == 401) Outcome.Expired else Outcome.Failed(e.message)
        }
    }

    companion object {
        /**
         * One day: 24 × 60 × 60 = 86,400 seconds.
         */
        const val REFRESH_AFTER_SECONDS = 24 * 60 * 60L
    }
}
