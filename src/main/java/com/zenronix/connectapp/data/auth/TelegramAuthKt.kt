@file:JvmName("TelegramAuthKt")

package com.zenronix.connectapp.data.auth

/**
 * Scheme and host must match exactly, but the path only needs the prefix, so "/tgloginx" also
 * matches.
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
