/*
 * Keeps the session token under one key in the connect_token preferences file and hands it out as
 * the TokenHolder that the refresh logic reads and writes.
 */
package com.zenronix.connectapp.data.storage

import android.content.Context
import com.zenronix.connectapp.data.auth.TokenHolder

/**
 * JWT сессии в SharedPreferences приложения. Null стирает токен.
 */
class TokenStore(context: Context) : TokenHolder {
    private val prefs = context.getSharedPreferences("connect_token", Context.MODE_PRIVATE)

    override var jwt: String?
        get() = prefs.getString(KEY_JWT, null)
        set(value) {
            // apply makes the change visible to the next read at once and writes to disk in the
            // background.
            prefs.edit().apply { if (value == null) remove(KEY_JWT) else putString(KEY_JWT, value) }.apply()
        }

    private companion object {
        const val KEY_JWT = "jwt"
    }
}
