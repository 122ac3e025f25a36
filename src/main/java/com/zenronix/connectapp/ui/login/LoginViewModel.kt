package com.zenronix.connectapp.ui.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenronix.connectapp.data.auth.AppleAuth
import com.zenronix.connectapp.data.auth.AppleCredential
import com.zenronix.connectapp.data.auth.GoogleAuth
import com.zenronix.connectapp.data.auth.SocialAuthCancelled
import com.zenronix.connectapp.data.auth.TelegramAuth
import com.zenronix.connectapp.data.auth.YandexAuth
import com.zenronix.connectapp.data.auth.YandexCredential
import com.zenronix.connectapp.ui.AppContainer

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Вход через Google, Яндекс, Apple, Telegram и сервисный аккаунт.
 * Результат каждого способа обменивается на JWT в [runExchange].
 */
class LoginViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * A signal sent while nobody collects (e.g. during a rotation) waits for the next collector;
     * sending never waits on a slow one.
     */
    private val _authorized = Channel<Unit>(Channel.CONFLATED)
    val authorized = _authorized.receiveAsFlow()

    // IntentSender шита выбора аккаунта Google; replay = 1, чтобы экран не пропустил запуск.
    private val _googleUi = MutableSharedFlow<IntentSender>(replay = 1)
    val googleUi = _googleUi.asSharedFlow()
    /**
     * Call once the sheet is launched; otherwise a new subscriber, for example after recreation,
     * would replay the same IntentSender and open it again.
     */
    fun onGoogleUiShown() { _googleUi.resetReplayCache() }

    private val yandex = YandexAuth(container.appContext)
    private val apple = AppleAuth(container.appContext)

    // Пока идёт обмен на JWT, onResumedWithoutRedirect не должен
    // сбрасывать loading. Ставится в runExchange и снимается после
    // завершения обмена или в fail.
    private var exchanging = false

    fun onTelegramStarted() {
        exchanging = false
        // A new state also clears any error left from an earlier attempt.
        _state.value = LoginUiState(loading = true)
    }

    fun onGoogleClicked(activity: Activity) {
        // Ignore taps while another sign-in is already loading.
        if (_state.value.loading) return
        _state.value = LoginUiState(loading = true)
        val auth = GoogleAuth(activity)
        viewModelScope.launch {
            try {
                // start either yields a code at once or needs the account sheet first.
                when (val outcome = auth.start()) {
                    is GoogleAuth.Outcome.Code -> exchange("google", outcome.serverAuthCode)
                    // Нужен шит выбора аккаунта: экран запускает его
                    // и возвращает результат в onGoogleResult.
                    is GoogleAuth.Outcome.NeedsUi -> _googleUi.emit(outcome.intentSender)
                }
            } catch (e: Exception) {
                fail(e.message ?: "Не удалось войти через Google")
            }
        }
    }

    /** Результат шита выбора аккаунта Google (второй проход). */
    fun onGoogleResult(activity: Activity, resultCode: Int, data: Intent?) {
        try {
            val code = GoogleAuth(activity).codeFromResult(resultCode, data)
            exchange("google", code)
        } catch (e: SocialAuthCancelled) {
            // A cancelled sheet only stops the spinner and shows no error.
            _state.value = _state.value.copy(loading = false)
        } catch (e: Exception) {
            fail(e.message ?: "Не удалось войти через Google")
        }
    }

    fun onYandexClicked(activity: Activity) {
        if (_state.value.loading) return
        _state.value = LoginUiState(loading = true)
        try {
            yandex.start(activity)
        } catch (e: Exception) {
            fail(e.message ?: "Не удалось открыть вход через Яндекс")
        }
    }

    fun onAppleClicked(activity: Activity) {
        if (_state.value.loading) return
        _state.value = LoginUiState(loading = true)
        try {
            apple.start(activity)
        } catch (e: Exception) {
            fail(e.message ?: "Не удалось открыть вход через Apple")
        }
    }

    /** Диспатчит deep-link возврат: Apple, Яндекс или Telegram. */
    fun onRedirect(uri: Uri) {
        // Loading is raised before dispatch so the spinner stays up through parsing and the
        // exchange that follows.
        _state.value = _state.value.copy(loading = true, error = null)
        when {
            apple.isRedirect(uri) -> try {
                exchangeApple(apple.handleRedirect(uri))
            } catch (e: SocialAuthCancelled) {
                _state.value = _state.value.copy(loading = false)
            } catch (e: Exception) {
                fail(e.message ?: "Не удалось войти через Apple")
            }
            yandex.isRedirect(uri) -> try {
                exchangeYandex(yandex.handleRedirect(uri))
            } catch (e: SocialAuthCancelled) {
                _state.value = _state.value.copy(loading = false)
            } catch (e: Exception) {
                fail(e.message ?: "Не удалось войти через Яндекс")
            }
            else -> {
                val consumed = try {
                    TelegramAuth.handleRedirect(
                        uri = uri,
                        onToken = { idToken -> exchangeTelegram(idToken) },
                        onError = { message -> fail(message) },
                    )
                } catch (e: Throwable) {
                    // Любой сбой разбора возврата показываем как ошибку,
                    // а не роняем экран.
                    fail(e.message ?: "Сессия входа истекла, попробуйте ещё раз")
                    // A parse failure counts as handled, so the unrecognized branch below does not
                    // touch the state fail has just set.
                    true
                }
                // Возврат не распознан — снимаем спиннер.
                if (!consumed) {
                    // Not consumed means the URI matched no provider.
                    _state.value = _state.value.copy(loading = false)
                }
            }
        }
    }

    /** Вход сервисного аккаунта по email и паролю. */
    fun serviceLogin(email: String, password: String) {
        // Only the email is trimmed; the password is sent exactly as typed.
        runExchange { container.api.loginService(email.trim(), password) }
    }

    /** Возврат на экран без deep-link редиректа (например, отмена). */
    fun onResumedWithoutRedirect() {
        // A resume right after a redirect must not hide the spinner while the JWT exchange is in
        // flight; only an idle loading state is cleared here.
        if (_state.value.loading && !exchanging) {
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun dismissError() { _state.value = _state.value.copy(error = null) }

    private fun exchangeTelegram(idToken: String) =
        runExchange { container.api.loginWithTelegram(idToken) }

    /** Обмен OAuth-кода провайдера на JWT. */
    private fun exchange(provider: String, code: String) =
        runExchange { container.api.loginWithOAuth(provider, code) }

    /** Яндекс: authorization_code + PKCE code_verifier. */
    private fun exchangeYandex(credential: YandexCredential) =
        runExchange {
            container.api.loginWithOAuth(
                "yandex",
                credential.code,
                codeVerifier = credential.codeVerifier,
            )
        }

    /** Apple: код + code_verifier обмениваются на JWT. */
    private fun exchangeApple(credential: AppleCredential) =
        runExchange {
            container.api.exchangeApple(credential.code, credential.codeVerifier)
        }

    private fun runExchange(block: suspend () -> String) {
        // Set synchronously before the coroutine starts, so a resume that arrives before the
        // exchange begins still sees it and keeps the spinner on.
        exchanging = true
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // The JWT is stored before authorized is emitted, so collectors can already read
                // it.
                container.tokenStore.jwt = block()
                // A fresh state also drops any earlier error.
                _state.value = LoginUiState(loading = false)
                _authorized.send(Unit)
            } catch (e: Exception) {
                fail(e.message ?: "Не удалось войти")
            } finally {
                // Обмен завершён (успех или ошибка) — возврат в приложение
                // теперь должен управлять спиннером сам.
                exchanging = false
            }
        }
    }

    private fun fail(message: String) {
        // Also cleared here because onError and start failures can call fail with no exchange
        // running.
        exchanging = false
        _state.value = _state.value.copy(loading = false, error = message)
    }
}
