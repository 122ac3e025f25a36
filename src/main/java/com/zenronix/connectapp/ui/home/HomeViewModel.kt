package com.zenronix.connectapp.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenronix.connectapp.data.api.ApiException
import com.zenronix.connectapp.data.auth.AuthSession
import com.zenronix.connectapp.data.vpn.VpnController
import com.zenronix.connectapp.data.vpn.VpnStateStore
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.domain.VlessParseException
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.ui.AppContainer
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.first

class HomeViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(
        HomeUiState(
            selectedServerName = container.settingsStore.selectedServerName,
            routing = container.settingsStore.routing,
            autoMode = container.settingsStore.autoServer,
        ),
    )
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * A signal sent while nothing is collecting (e.g. during a rotation) waits for the next
     * collector; sending never waits on a slow one.
     */
    private val _loggedOut = Channel<Unit>(Channel.CONFLATED)
    val loggedOut: Flow<Unit> = _loggedOut.receiveAsFlow()

    init {
        // Отражаем состояние VPN-сервиса.
        viewModelScope.launch {
            VpnStateStore.status.collect { status ->
                _state.value = _state.value.copy(status = status)
            }
        }
        // Called after the status collector is launched.
        refresh()
    }

    /** Загрузить статус подписки и список серверов. */
    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loadingSubscription = true, errorMessage = null,
            )
            // Тихое обновление access-токена перед запросами.
            val outcome = container.session.refreshIfDue()
            // An expired session logs out without calling the API.
            if (outcome is AuthSession.Outcome.Expired) {
                logout()
                return@launch
            }
            try {
                val sub = container.api.subscription()
                _state.value = _state.value.copy(
                    loadingSubscription = false, subscription = sub,
                    subscriptionFailed = false,
                )
                // Servers are fetched only for an active subscription. Otherwise the previous list
                // stays in state.
                if (sub.isActive) loadServers()
            } catch (e: ApiException) {
                // 401 ends the session. logout replaces the whole state, so no error is shown.
                if (e.statusCode == 401) {
                    logout(); return@launch
                }
                _state.value = _state.value.copy(
                    loadingSubscription = false,
                    errorMessage = "Не удалось загрузить статус подписки: ${e.message}",
                    subscriptionFailed = true,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loadingSubscription = false,
                    errorMessage = "Не удалось загрузить статус подписки: ${e.message}",
                    subscriptionFailed = true,
                )
            }
        }
    }

    fun loadServers() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingServers = true, serversError = null)
            try {
                val servers = container.api.servers()
                _state.value = _state.value.copy(
                    loadingServers = false, servers = servers,
                )
                // В режиме авто после обновления списка переприменяем рекомендацию
                // тихо (без рестарта тоннеля), если она отличается от текущего сервера.
                if (_state.value.autoMode &&
                    AutoMode.canReapplyRecommendation(_state.value.status)
                ) {
                    AutoMode.pickRecommended(servers)?.let { recommended ->
                        if (recommended.vlessUri != container.settingsStore.selectedServerUri) {
                            // Skipped when the recommendation is already the saved server.
                            // applyServer persists the choice but never restarts the tunnel.
                            applyServer(recommended)
                        }
                    }
                }
            } catch (e: ApiException) {
                if (e.statusCode == 401) {
                    logout(); return@launch
                }
                // 403 здесь — отсутствие/истечение подписки: без неё серверов
                // нет. Показываем понятное сообщение, а не сырое «HTTP 403».
                val msg = if (e.statusCode == 403) {
                    "Нет активной подписки: ${e.message}"
                } else {
                    // Falls back to an empty string when the exception has no message.
                    e.message ?: ""
                }
                _state.value = _state.value.copy(
                    loadingServers = false, serversError = msg,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loadingServers = false, serversError = e.message ?: "",
                )
            }
        }
    }

    /** Recommended server, or null if there is none. */
    fun recommendedServer(): ServerInfo? = AutoMode.pickRecommended(_state.value.servers)

    /** Apply a manually selected server: clears the auto-mode flag. Does NOT
     *  touch a running tunnel on its own. Single mutation path via [AutoMode]. */
    fun selectServer(server: ServerInfo) {
        // The flag is cleared first because loadServers only re-applies recommendations while
        // autoMode is true. Otherwise a refresh could overwrite this manual choice.
        AutoMode.disable(container.settingsStore)
        _state.value = _state.value.copy(autoMode = false)
        applyServer(server)
    }

    /** "Automatic best server": turn the flag on and apply (then reconnect if a
     *  tunnel is live and [AutoMode.shouldReconnect] agrees). */
    fun enableAutoMode(context: Context) {
        AutoMode.enable(container.settingsStore)
        _state.value = _state.value.copy(autoMode = true)
        // null when there is no recommendation, and then no reconnect happens.
        val applied = recommendedServer()?.let { applyServer(it) }
        if (applied != null &&
            AutoMode.shouldReconnect(applied) &&
            _state.value.status is VpnStatus.Connected
        ) {
            reconnectWithSavedServer(context)
        }
    }

    /** Persist + reflect a terminal apply outcome in UI state. This is the only
     *  place [AutoMode.ApplyResult] becomes side effects (state mutation); [AutoMode]
     *  itself stays free of [HomeUiState]. */
    private fun applyServer(server: ServerInfo): AutoMode.ApplyResult {
        val result = AutoMode.apply(container.settingsStore, server)
        // Saved clears any earlier error. ParseFailed keeps the previous server name.
        _state.value = when (result) {
            is AutoMode.ApplyResult.Saved -> _state.value.copy(
                selectedServerName = result.server.name,
                errorMessage = null,
            )
            is AutoMode.ApplyResult.ParseFailed -> _state.value.copy(
                errorMessage = "Не удалось разобрать конфигурацию сервера: ${result.message}",
            )
        }
        return result
    }

    fun setRouting(routing: RoutingSettings, context: Context, reconnect: Boolean) {
        container.settingsStore.routing = routing
        _state.value = _state.value.copy(routing = routing)
        // Routing is always persisted. The tunnel restarts only when asked and currently
        // connected.
        if (reconnect && _state.value.status is VpnStatus.Connected) {
            reconnectWithSavedServer(context)
        }
    }

    private fun reconnectWithSavedServer(context: Context) {
        // Полный стоп → ждём подтверждения (Disconnected/Failed, не Disconnecting) →
        // только теперь текущий стартовый момент → старт. Избавляет от гонки
        // stop()/start() и рваного крайнего значения таймера.
        val uri = container.settingsStore.selectedServerUri
        if (uri.isNullOrBlank()) return
        // The config is built before stopping. A missing server or a parse failure returns early
        // and leaves the running tunnel untouched.
        val cfg = buildConfigFor(context, uri) ?: return
        viewModelScope.launch {
            VpnController.stop(context)
            // Не «вечно завис на Disconnecting», если стоп не подтвердился:
            // по таймауту всё равно продолжаем.
            withTimeoutOrNull(RECONNECT_TIMEOUT_MS) {
                // Only Disconnected or Failed ends the wait; Disconnecting does not. After 10 s the
                // start goes ahead even if the stop was never confirmed.
                VpnStateStore.status.first { it is VpnStatus.Disconnected || it is VpnStatus.Failed }
            }
            // The start moment is recorded only after the stop has settled, so the timer does not
            // count the stop/start gap.
            onTunnelStarting()
            VpnController.start(context, cfg)
        }
    }

    fun dismissError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun onVpnPermissionDenied() {
        _state.value = _state.value.copy(
            errorMessage = "Нет прав для управления VPN. Разрешите доступ в настройках устройства.",
        )
    }

    /** Перезагрузить стейл после возврата из фона. Дополняет авто-обновление
     *  access-токена. Дёргаем `refresh()` (токен + подписка + серверы) ТОЛЬКО
     *  если экран в тупике: нет ни подписки, ни уже выполняющейся загрузки,
     *  или прошлая загрузка упала. На экране, где подписка уже загружена,
     *  это no-op. */
    fun refreshIfStale() {
        val s = _state.value
        // The loading checks keep this from starting a second concurrent load.
        if (!s.loadingSubscription && !s.loadingServers &&
            (s.subscription == null || s.subscriptionFailed)
        ) {
            refresh()
        }
    }

    /** Build the tunnel config for the selected server, or null if unavailable.
     *  In auto-mode re-apply the recommendation first so the tunnel uses the
     *  live-best server (when there is none, keeps the last-used). */
    fun buildConfigOrNull(context: Context): String? {
        val sub = _state.value.subscription
        // A missing or inactive subscription yields an error and no config.
        if (sub == null || !sub.isActive) {
            _state.value = _state.value.copy(errorMessage = "Подписка не активна.")
            return null
        }
        if (_state.value.autoMode) {
            // The recommendation is saved before the URI is read below, so the config uses it.
            // loadServers runs asynchronously and only affects later calls.
            recommendedServer()?.let { applyServer(it) }
            loadServers() // best-effort freshness for the next recompute
        }
        val uri = container.settingsStore.selectedServerUri
        if (uri.isNullOrBlank()) {
            _state.value = _state.value.copy(errorMessage = "Сначала выберите сервер.")
            return null
        }
        return buildConfigFor(context, uri)
    }

    private fun buildConfigFor(context: Context, uri: String): String? {
        val routing = _state.value.routing
        return try {
            VpnController.buildConfig(context, uri, routing)
        } catch (e: VlessParseException) {
            _state.value = _state.value.copy(
                errorMessage = "Не удалось разобрать конфигурацию сервера: ${e.message}",
            )
            null
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                errorMessage = "Не удалось подготовить подключение: ${e.message}",
            )
            null
        }
    }

    /** Сохранить момент старта до старта тоннеля — переживает уничтожение ViewModel. */
    fun onTunnelStarting() {
        // Stored in whole seconds, e.g. 12_345_678 ms becomes 12_345.
        container.settingsStore.connectionStartedAt = System.currentTimeMillis() / 1000
    }

    fun stop(context: Context) {
        // Cleared before stopping so no elapsed time survives the stop.
        container.settingsStore.connectionStartedAt = null
        VpnController.stop(context)
    }

    fun logout() {
        stop(container.appContext)
        container.tokenStore.jwt = null
        container.settingsStore.selectedServerUri = null
        container.settingsStore.selectedServerName = null
        // Routing and the auto flag are kept from the settings store. The server selection and
        // subscription are dropped.
        _state.value = HomeUiState(
            routing = container.settingsStore.routing,
            loadingSubscription = false,
            autoMode = container.settingsStore.autoServer,
        )
        viewModelScope.launch { _loggedOut.send(Unit) }
    }

    /** Подтянуть данные, если ещё нет. */
    fun onEnter() {
        // Unlike refreshIfStale, this skips the retry when a failed reload left an earlier
        // subscription in place.
        if (_state.value.subscription == null && !_state.value.loadingSubscription) {
            refresh()
        }
    }

    private companion object {
        /** Таймаут ожидания полного стопа перед реконнектом. */
        const val RECONNECT_TIMEOUT_MS = 10_000L
    }
}
