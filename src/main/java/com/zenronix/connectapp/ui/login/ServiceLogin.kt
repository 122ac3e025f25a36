package com.zenronix.connectapp.ui.login

object ServiceLogin {
    /** Порог числа нажатий. */
    const val TAP_THRESHOLD = 10

    /** Минимальная правдоподобная схема учётной записи: имя, @, домен с точкой, без пробелов. */
    fun isEmailValid(email: String): Boolean {
        val trimmed = email.trim()
        val at = trimmed.indexOf('@')
        if (at <= 0 || at != trimmed.lastIndexOf('@') || at == trimmed.length - 1) return false
        // Точка в домене — не первым и не последним символом.
        val domain = trimmed.substring(at + 1)
        val dotInDomain = domain.indexOf('.')
        if (dotInDomain <= 0 || dotInDomain == domain.length - 1) return false
        return trimmed.none { it.isWhitespace() }
    }

    /** Вход доступен, когда учётная запись выглядит корректно, а пароль не пуст. */
    fun canSubmit(email: String, password: String): Boolean = isEmailValid(email) && password.isNotEmpty()
}
