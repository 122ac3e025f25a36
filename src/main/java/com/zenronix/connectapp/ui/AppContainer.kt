/*
 * Builds the app's shared objects once and serves one process-wide instance; both stores wrap the
 * application context, and the API client and auth session share one token store.
 */
package com.zenronix.connectapp.ui

import android.content.Context
import com.zenronix.connectapp.data.api.ApiClient
import com.zenronix.connectapp.data.auth.AuthSession
import com.zenronix.connectapp.data.storage.SettingsStore
import com.zenronix.connectapp.data.storage.TokenStore

/**
 * Минимальный ручной DI. Единственный экземпляр выдаётся через [get].
 */
class AppContainer private constructor(context: Context) {
    val appContext: Context = context.applicationContext

    val tokenStore = TokenStore(appContext)
    val settingsStore = SettingsStore(appContext)

    val api: ApiClient = ApiClient(tokenStore)
    val session: AuthSession = AuthSession(tokenStore, api)

    companion object {
        @Volatile private var instance: AppContainer? = null

        fun get(context: Context): AppContainer =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads that both saw null still build
                // only one container.
                instance ?: AppContainer(context).also { instance = it }
            }
    }
}
