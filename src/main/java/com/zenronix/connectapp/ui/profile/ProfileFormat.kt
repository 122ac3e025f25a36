package com.zenronix.connectapp.ui.profile

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Разбор и форматирование значений экрана «Профиль».
 *
 * Все функции работают с абсолютным [Instant].
 */
object ProfileFormat {
    private val OUTPUT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy, HH-mm")

    /**
     * Разбирает время истечения, убрав дробную часть секунд: сначала как значение со смещением,
     * затем как локальное значение в UTC. Возвращает `null`, если не подошёл ни один формат.
     */
    fun parseExpiry(raw: String): Instant? {
        // Убираем дробную часть секунд (".789").
        val cleaned = raw.replace(Regex("""\.\d+"""), "")
        // Значение без смещения считаем UTC.
        return runCatching { OffsetDateTime.parse(cleaned).toInstant() }
            .recoverCatching { LocalDateTime.parse(cleaned).toInstant(ZoneOffset.UTC) }
            .getOrNull()
    }

    /** `13-05-2026, 20-11` — в часовом поясе устройства. */
    fun formatExpiry(moment: Instant): String = OUTPUT.withZone(ZoneId.systemDefault()).format(moment)

    /**
     * Осталось времени как `N день/дня/дней` или `N час/часа/часов`, сводя к более крупной
     * единице. Возвращает `null`, если момент уже прошёл.
     */
    fun remainingText(moment: Instant, now: Instant = Instant.now()): String? {
        // Units are truncated, so 1 day 23 hours gives "1 день" and 59 minutes gives "0 часов".
        val diff = Duration.between(now, moment)
        // A moment exactly equal to now counts as passed.
        if (diff.isNegative || diff.isZero) return null
        val days = diff.toDays()
        if (days > 0) return "$days ${plural(days, "день", "дня", "дней")}"
        val hours = diff.toHours()
        return "$hours ${plural(hours, "час", "часа", "часов")}"
    }

    fun plural(value: Long, one: String, few: String, many: String): String {
        // Endings 11–14 take the many form before the last digit is checked. For example, 11 gives
        // "дней", 21 "день", 22 "дня", 25 "дней".
        val mod100 = value % 100
        if (mod100 in 11..14) return many
        return when (value % 10) {
            1L -> one
            2L, 3L, 4L -> few
            else -> many
        }
    }
}
