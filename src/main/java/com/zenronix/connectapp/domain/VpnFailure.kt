/*
 * Fixed failure reasons, each carrying user-facing message text; VpnStatus.Failed wraps one of
 * them.
 */
package com.zenronix.connectapp.domain

/**
 * Safe, user-facing failure categories.
 */
enum class VpnFailure(val message: String) {
    NO_CONFIG("Сохранённая конфигурация не найдена."),
    START_FAILED("Не удалось подключиться. Проверьте сеть или выберите другой сервер.")
}
