/*
 * Defines three traffic routing modes, each carrying a stable id plus the title and description
 * shown to the user.
 */
package com.zenronix.connectapp.domain

enum class RoutingMode(
    val id: String,
    val title: String,
    val description: String,
) {
    FULL(
        id = "full",
        title = "Полный",
        description = "Весь трафик устройства идёт через VPN.",
    ),
    RU_DIRECT(
        id = "geoip_ru_direct",
        title = "🇷🇺",
        description = "Российские сайты (geoip:ru) и локальная сеть — напрямую, остальной трафик через VPN. Быстрее и не ломает банки/госуслуги.",
    ),
    SELECTIVE(
        id = "selective",
        title = "Выборочный",
        description = "Через VPN идут только выбранные сервисы. Весь остальной трафик — напрямую.",
    );

    companion object {
        /**
         * A null or unknown id falls back to FULL; for example, fromId("geoip_ru_direct") gives
         * RU_DIRECT, while fromId(null) gives FULL.
         */
        fun fromId(id: String?): RoutingMode =
            entries.firstOrNull { it.id == id } ?: FULL
    }
}
