/*
 * Wraps the shared browser-redirect flow for Yandex ID under the name yandex, with no extra
 * authorize parameters, and returns a YandexCredential.
 */
package com.zenronix.connectapp.data.auth

import android.app.Activity
import android.content.Context
import android.net.Uri

data class YandexCredential(val code: String, val codeVerifier: String)

/** Вход с Яндекс ID: authorization code + PKCE, код возвращается на [REDIRECT_URI]. */
class YandexAuth(context: Context) {
    private val flow = OAuthRedirectFlow(
        context, "yandex", "https://oauth.yandex.ru/authorize", AuthConfig.YANDEX_CLIENT_ID, REDIRECT_URI,
    )

    fun start(activity: Activity) = flow.start(activity)

    fun isRedirect(uri: Uri): Boolean = flow.isRedirect(uri)

    /**
     * Here access_denied is the cancel code and becomes SocialAuthCancelled; other errors throw
     * SocialAuthException.
     */
    fun handleRedirect(uri: Uri): YandexCredential =
        flow.handleRedirect(uri, setOf("access_denied")).let { (code, verifier) -> YandexCredential(code, verifier) }

    companion object {
        /**
         * Uses the same host as the other redirects; the /yandex path keeps it apart from the
         * Apple one.
         */
        const val REDIRECT_URI = "https://${TelegramAuth.REDIRECT_HOST}/yandex"
    }
}
