package com.zenronix.connectapp.ui.home

import com.zenronix.connectapp.data.storage.AutoModeSettings
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.domain.VlessParseException
import com.zenronix.connectapp.domain.VlessParser
import com.zenronix.connectapp.domain.VpnStatus

/**
 * Авто-режим: пользователь не выбирает сервер — приложение само берёт
 * рекомендованный. Здесь — логика без Android-зависимостей.
 */
object AutoMode {

    /** Исход попытки применить рекомендованный сервер в сохранённые настройки. */
    sealed interface ApplyResult {
        /**
         * Settings were not modified when this result is returned.
         */
        data class ParseFailed(val message: String) : ApplyResult
        data class Saved(val server: ServerInfo) : ApplyResult
    }

    /** Рекомендованный сервер: помеченный `recommended`, иначе первый из списка. */
    fun pickRecommended(servers: List<ServerInfo>): ServerInfo? =
        servers.firstOrNull { it.recommended == true } ?: servers.firstOrNull()

    /**
     * Записать [server] как текущий выбор, если его vless-ссылка разбирается.
     */
    fun apply(settings: AutoModeSettings, server: ServerInfo): ApplyResult =
        try {
            // Parsing only validates the link and its result is discarded. It runs before any
            // write, so a link that throws leaves both saved fields untouched.
            VlessParser.parse(server.vlessUri)
            settings.selectedServerUri = server.vlessUri
            settings.selectedServerName = server.name
            ApplyResult.Saved(server)
        } catch (e: VlessParseException) {
            // The exception message can be null, so a fixed fallback text is used instead.
            ApplyResult.ParseFailed(e.message ?: "не удалось разобрать URI")
        }

    /** Выключить авто-режим, оставив последний применённый сервер нетронутым. */
    fun disable(settings: AutoModeSettings) {
        // Only the flag is cleared, so the saved server URI and name stay as last applied.
        settings.autoServer = false
    }

    /** Включить авто-режим (только флаг; применение сервера — отдельно). */
    fun enable(settings: AutoModeSettings) {
        settings.autoServer = true
    }

    /** Переподключаться автоматически только если сервер сохранён. */
    fun shouldReconnect(result: ApplyResult): Boolean = result is ApplyResult.Saved

    /**
     * Пере-применять рекомендацию к сохранённому выбору можно только
     * на покое (отключено или ошибка).
     */
    fun canReapplyRecommendation(status: VpnStatus): Boolean =
        status is VpnStatus.Disconnected || status is VpnStatus.Failed
}
