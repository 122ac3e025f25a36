package com.zenronix.connectapp.data.auth

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.tasks.await

/**
 * Google Sign-In через Identity Authorization API. Возвращает **serverAuthCode**, который
 * обменивается на бэкенде.
 *
 * Без `GOOGLE_SERVER_CLIENT_ID` в [AuthConfig] code не получить. [start] returns either
 * a ready code or an IntentSender for the account chooser.
 */
class GoogleAuth(private val activity: Activity) {

    /**
     * Either a ready [Code], or [NeedsUi] — an IntentSender that has to be launched; its result
     * intent is then passed to [codeFromResult].
     */
    sealed interface Outcome {
        data class Code(val serverAuthCode: String) : Outcome
        data class NeedsUi(val intentSender: IntentSender) : Outcome
    }

    suspend fun start(): Outcome {
        // Fail before any Play services call, because without the server client ID Google cannot
        // issue a serverAuthCode.
        if (!AuthConfig.googleConfigured) {
            throw IllegalStateException("Вход через Google не настроен: заполните GOOGLE_SERVER_CLIENT_ID в AuthConfig.")
        }
        // Scopes email/profile/openid; requestOfflineAccess() нужен, чтобы Google выдал serverAuthCode.
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("email"), Scope("profile"), Scope("openid")))
            .requestOfflineAccess(AuthConfig.GOOGLE_SERVER_CLIENT_ID)
            .setPrompt(AuthorizationRequest.Prompt.SELECT_ACCOUNT)
            .build()

        // Only ApiException is logged and turned into a SocialAuthException with a readable
        // message; any other exception propagates unchanged.
        val result = try {
            Identity.getAuthorizationClient(activity).authorize(request).await()
        } catch (e: ApiException) {
            Log.w(TAG, "authorize() не удался: status=${e.statusCode} ${e.statusMessage}")
            throw SocialAuthException(describe(e))
        }

        // Нужен диалог авторизации — отдаём IntentSender вызывающему.
        val pending = result.pendingIntent
        // Both checks are needed because only a resolution with a non-null PendingIntent can be
        // launched. Otherwise we fall through and look for a ready code.
        if (result.hasResolution() && pending != null) {
            return Outcome.NeedsUi(pending.intentSender)
        }

        // Уже авторизован — code готов.
        val code = result.serverAuthCode
        // Null and blank codes both count as failure, so Outcome.Code never carries an empty
        // string.
        if (code.isNullOrBlank()) {
            throw SocialAuthException("Google не вернул serverAuthCode — проверьте GOOGLE_SERVER_CLIENT_ID (web GOOGLE_CLIENT_ID бэкенда) и Android OAuth client в том же проекте.")
        }
        return Outcome.Code(code)
    }

    /**
     * Разбирает результат активности выбора аккаунта ([data]) и возвращает serverAuthCode либо
     * бросает [SocialAuthCancelled]`/`[SocialAuthException].
     */
    fun codeFromResult(resultCode: Int, data: Intent?): String {
        // A missing result intent counts as cancellation. resultCode is used only in the log
        // message.
        if (data == null) throw SocialAuthCancelled()
        val result = try {
            Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)
        } catch (e: ApiException) {
            // Пользователь закрыл диалог выбора аккаунта — считаем отменой, не ошибкой.
            if (e.statusCode == CommonStatusCodes.CANCELED) throw SocialAuthCancelled()
            Log.w(TAG, "авторизация Google не удалась: resultCode=$resultCode status=${e.statusCode} ${e.statusMessage}")
            throw SocialAuthException(describe(e))
        }
        // Same rule as in start(): a null or blank code is rejected rather than returned.
        return result.serverAuthCode?.takeIf { it.isNotBlank() }
            ?: throw SocialAuthException("Google не вернул serverAuthCode после выбора аккаунта.")
    }

    /**
     * Человекочитаемая причина неудачи authorize(). Коды: 10 = DEVELOPER_ERROR → не
     * зарегистрирован package+SHA-1 в Cloud Console; 7 = NETWORK_ERROR; 17 = API_NOT_CONNECTED.
     */
    private fun describe(e: ApiException): String = when (e.statusCode) {
        // The message includes the running package name, so it names exactly what must be
        // registered.
        CommonStatusCodes.DEVELOPER_ERROR ->
            "Google: приложение не зарегистрировано (DEVELOPER_ERROR). Нужен Android OAuth client с package ${activity.packageName} и SHA-1 ключа подписи в Google Cloud Console."
        CommonStatusCodes.NETWORK_ERROR -> "Google: нет соединения с сетью."
        CommonStatusCodes.API_NOT_CONNECTED -> "Google: сервисы Google Play недоступны на этом устройстве."
        else -> "Google: ${e.statusMessage ?: "ошибка ${e.statusCode}"}"
    }

    private companion object {
        const val TAG = "GoogleAuth"
    }
}
