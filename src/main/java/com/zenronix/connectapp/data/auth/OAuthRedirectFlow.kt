/*
 * Runs one provider's sign-in in the browser. start stores a fresh verifier and state and opens
 * the authorize URL. isRedirect recognises the link that comes back, and handleRedirect checks
 * that link against the stored values and returns the code with its verifier. start must come
 * before handleRedirect. The pending values live in preferences under keys prefixed with the
 * flow's name.
 */
package com.zenronix.connectapp.data.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Authorization code + PKCE (S256) through the provider's sign-in page in the browser; the code
 * comes back as a deep link to [redirectUri]. The verifier and state are kept in preferences, so
 * the flow survives the app being killed while the browser is open.
 */
internal class OAuthRedirectFlow(
    context: Context,
    private val name: String,
    private val authorizeUrl: String,
    private val clientId: String,
    private val redirectUri: String,
    private val extraParams: Map<String, String> = emptyMap(),
) {
    /**
     * applicationContext keeps the activity out of this object. The name prefix lets several
     * providers share this one file without mixing their pending logins.
     */
    private val prefs = context.applicationContext.getSharedPreferences("connect_auth", Context.MODE_PRIVATE)
    private val redirect = Uri.parse(redirectUri)

    /**
     * Each start overwrites this provider's pending verifier and state, so only the latest browser
     * attempt can finish.
     */
    fun start(activity: Activity) {
        val verifier = newCodeVerifier()
        val state = newCodeVerifier()
        // commit writes to disk before returning, so the values still exist if the process dies
        // while the browser is open.
        prefs.edit().putString("$name.code_verifier", verifier).putString("$name.state", state).commit()
        // extraParams are appended last, after the standard PKCE and client parameters.
        val uri = Uri.parse(authorizeUrl).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", codeChallenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { extraParams.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build()
        // Whichever app handles the URL opens it; the result arrives later as a link, not as a
        // return value.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * The query is not compared, so any link with the redirect's scheme, host and path matches,
     * whatever its query holds.
     */
    fun isRedirect(uri: Uri): Boolean =
        uri.scheme == redirect.scheme && uri.host == redirect.host && uri.path == redirect.path

    /**
     * Returns code and verifier. The pending login is used up by any redirect, so a repeated one
     * fails. [cancelErrors] are the provider's error codes for a user who backed out.
     */
    fun handleRedirect(uri: Uri, cancelErrors: Set<String>): Pair<String, String> {
        val verifier = prefs.getString("$name.code_verifier", null)
        val state = prefs.getString("$name.state", null)
        // Removed before any check, so every outcome, success or failure, uses up the pending
        // login.
        prefs.edit().remove("$name.code_verifier").remove("$name.state").commit()
        // A provider error is reported before the state check, so a cancel is recognised even when
        // no login is pending.
        uri.getQueryParameter("error")?.let { error ->
            if (error in cancelErrors) throw SocialAuthCancelled()
            throw SocialAuthException("Вход не выполнен: $error")
        }
        // Missing values mean there was no start since the last redirect; a differing state means
        // the link does not match the stored attempt.
        if (verifier == null || state == null || uri.getQueryParameter("state") != state) {
            throw SocialAuthException("Сессия входа истекла, попробуйте ещё раз")
        }
        // An empty or whitespace-only code is treated as missing.
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
            ?: throw SocialAuthException("Провайдер не вернул код авторизации")
        // The verifier goes back with the code so the caller can send both in the PKCE token
        // exchange.
        return code to verifier
    }
}
