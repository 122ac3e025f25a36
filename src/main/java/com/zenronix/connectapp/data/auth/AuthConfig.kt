/*
 * Holds the client IDs of the sign-in providers and derives from each one whether its button is
 * shown.
 */
package com.zenronix.connectapp.data.auth

/**
 * Идентификаторы OAuth-клиентов провайдеров входа. Пустое значение прячет кнопку провайдера.
 */
object AuthConfig {
    /** Web client ID бэкенда: для него Google выдаёт serverAuthCode. */
    const val GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID"
    /** Services ID, под которым приложение входит через Apple. */
    const val APPLE_CLIENT_ID = "YOUR_APPLE_SERVICES_ID"
    const val YANDEX_CLIENT_ID = "YOUR_YANDEX_CLIENT_ID"

    /**
     * Computed on every read: true for any ID that is not blank, false for an empty or
     * whitespace-only one.
     */
    val googleConfigured: Boolean get() = GOOGLE_SERVER_CLIENT_ID.isNotBlank()
    val appleConfigured: Boolean get() = APPLE_CLIENT_ID.isNotBlank()
    val yandexConfigured: Boolean get() = YANDEX_CLIENT_ID.isNotBlank()
}
