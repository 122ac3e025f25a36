/*
 * Wraps the shared browser-redirect flow for Apple under the name apple and turns the returned
 * code and verifier pair into an AppleCredential.
 */
package com.zenronix.connectapp.data.auth

import android.app.Activity
import android.content.Context
import android.net.Uri

data class AppleCredential(val code: String, val codeVerifier: String)

/** Вход через Apple: веб-страница Apple с PKCE, код возвращается на [REDIRECT_URI]. */
class AppleAuth(context: Context) {
    /**
     * response_mode=query asks for the result in the query string, where the shared flow reads
     * code, state and error.
     */
    private val flow = OAuthRedirectFlow(
        context, "apple", "https://appleid.apple.com/auth/authorize", AuthConfig.APPLE_CLIENT_ID, REDIRECT_URI,
        mapOf("response_mode" to "query"),
    )

    fun start(activity: Activity) = flow.start(activity)

    fun isRedirect(uri: Uri): Boolean = flow.isRedirect(uri)

    /**
     * user_cancelled_authorize becomes SocialAuthCancelled; any other error, or a failed check,
     * throws SocialAuthException.
     */
    fun handleRedirect(uri: Uri): AppleCredential =
        flow.handleRedirect(uri, setOf("user_cancelled_authorize")).let { (code, verifier) -> AppleCredential(code, verifier) }

    companion object {
        /**
         * Uses the same host as the Telegram redirect; only the /apple path tells this redirect
         * apart.
         */
        const val REDIRECT_URI = "https://${TelegramAuth.REDIRECT_HOST}/apple"
    }
}
