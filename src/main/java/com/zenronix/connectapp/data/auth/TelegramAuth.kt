/*
 * Bridges TelegramLogin into the app: init registers the client, redirect URI and profile scope,
 * and backs the library's verifier store with private SharedPreferences. startLogin opens the
 * login, and handleRedirect routes the returning URI. init must run first; until then prefs stays
 * null, so every error redirect counts as having no pending login and is ignored. handleRedirect
 * returns false for URIs it leaves to other handlers and true once it has consumed one.
 */
package com.zenronix.connectapp.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.telegram.login.TelegramLogin

/** Обёртка Telegram Login Kit. */
object TelegramAuth {
    const val REDIRECT_HOST = "connect-login.example"
    const val REDIRECT_PATH = "/tglogin"
    const val REDIRECT_URI = "https://$REDIRECT_HOST$REDIRECT_PATH"
    const val REDIRECT_SCHEME = "https"
    const val CLIENT_ID = "YOUR_TELEGRAM_CLIENT_ID"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        TelegramLogin.init(CLIENT_ID, REDIRECT_URI, listOf("profile"))
        val p = context.applicationContext.getSharedPreferences("connect_auth", Context.MODE_PRIVATE)
        prefs = p
        TelegramLogin.setVerifierStore(object : TelegramLogin.VerifierStore {
            override fun save(verifier: String?) {
                val editor = p.edit()
                if (verifier == null) editor.remove(KEY_VERIFIER) else editor.putString(KEY_VERIFIER, verifier)
                // commit writes synchronously, so a load right after save sees the new value.
                editor.commit()
            }
            override fun load(): String? = p.getString(KEY_VERIFIER, null)
        })
    }

    fun startLogin(context: Context) = TelegramLogin.startLogin(context)

    /**
     * Обрабатывает только redirect `/tglogin`.
     */
    fun handleRedirect(
        uri: Uri,
        onToken: (idToken: String) -> Unit,
        onError: (message: String) -> Unit,
    ): Boolean {
        if (!isTelegramRedirect(uri.scheme, uri.host, uri.path)) return false
        if (uri.getQueryParameter("error") != null) {
            // A saved verifier means a login from this app is still pending; without one the error
            // is ignored.
            val hadPendingLogin = prefs?.getString(KEY_VERIFIER, null) != null
            when (telegramErrorDecision(hadPendingLogin)) {
                TelegramErrorDecision.Ignore -> return false
                TelegramErrorDecision.ShowGenericError -> {
                    onError("Вход не выполнен, попробуйте снова.")
                    return true
                }
            }
        }
        // Matching redirects without an error go to the library, which calls onToken with the id
        // token or onError with its message.
        TelegramLogin.handleLoginResponse(uri, { data -> onToken(data.idToken) }, { err -> onError(err.message) })
        return true
    }

    private const val KEY_VERIFIER = "telegram.code_verifier"
}

/**
 * The path is matched by prefix, so both /tglogin and /tglogin/done pass; the query string is not
 * part of the path.
 */
internal fun isTelegramRedirect(scheme: String?, host: String?, path: String?): Boolean {
    return scheme == TelegramAuth.REDIRECT_SCHEME &&
        host == TelegramAuth.REDIRECT_HOST &&
        path?.startsWith(TelegramAuth.REDIRECT_PATH) == true
}

internal fun telegramErrorDecision(hadPendingLogin: Boolean): TelegramErrorDecision {
    return if (hadPendingLogin) {
        TelegramErrorDecision.ShowGenericError
    } else {
        TelegramErrorDecision.Ignore
    }
}
