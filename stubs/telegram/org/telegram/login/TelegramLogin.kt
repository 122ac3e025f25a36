// Stand-in for the Telegram Login SDK (org.telegram.login), which isn't served here: only the
// members TelegramAuth calls. It opens Telegram's sign-in page with a PKCE challenge, keeps the
// verifier through the app's VerifierStore, and takes the id token from the redirect.
package org.telegram.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Ошибка входа; [message] показывается пользователю. */
class LoginError(val message: String)

object TelegramLogin {
    interface VerifierStore {
        fun save(verifier: String?)
        fun load(): String?
    }

    private var clientId = ""
    private var redirectUri = ""
    private var scopes = emptyList<String>()
    private var store: VerifierStore? = null

    fun init(clientId: String, redirectUri: String, scopes: List<String>) {
        this.clientId = clientId
        this.redirectUri = redirectUri
        this.scopes = scopes
    }

    fun setVerifierStore(store: VerifierStore) {
        this.store = store
    }

    fun startLogin(context: Context) {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val verifier = encoder.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        store?.save(verifier)
        val challenge = encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val uri = Uri.parse("https://oauth.telegram.org/auth").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("scope", scopes.joinToString(" "))
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Redirect `?id_token=…` on success or `?error=…`; only while a login started here is pending. */
    fun handleLoginResponse(uri: Uri, onSuccess: (LoginData) -> Unit, onError: (LoginError) -> Unit) {
        val pending = store?.load()
        store?.save(null)
        val idToken = uri.getQueryParameter("id_token")
        when {
            pending == null -> onError(LoginError("Вход через Telegram не начат"))
            uri.getQueryParameter("error") != null -> onError(LoginError("Telegram: ${uri.getQueryParameter("error")}"))
            idToken.isNullOrBlank() -> onError(LoginError("Telegram не вернул токен"))
            else -> onSuccess(LoginData(idToken))
        }
    }
}
