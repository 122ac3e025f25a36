/*
 * Turns a set of user-selected service ids into the concrete inputs a routing config matches on.
 * Each catalog entry pairs an id with geosite categories, domain suffixes and optional geoip
 * categories. rulesFor looks up each selected id through byId, merges the inputs of every hit into
 * sorted sets, and returns them as a SelectedRules. SingBoxConfigBuilder calls rulesFor both when
 * listing rule-set tags and when writing DNS and route rules, so the same selection yields the
 * same tags in each place.
 */
package com.zenronix.connectapp.domain

/**
 * Каталог сервисов для выборочной маршрутизации.
 *
 * Правило покрытия каждого сервиса: набор GEOSITE-категорий + явные domain_suffix.
 * Домен каталога нормализуется к lowercase без ведущей точки/wildcard.
 */
object ServiceCatalog {

    /**
     * byId compares ids as exact strings, so each id here must be unique; a later duplicate would
     * never be found. Entries with an empty geositeCategories list rely only on their domains.
     * Only the telegram entry sets geoipCategories; the others take the RoutingService default for
     * that parameter.
     */
    val all: List<RoutingService> = listOf(
        RoutingService(
            id = "google",
            title = "Google / YouTube",
            iconName = "ic_service_yt",
            geositeCategories = listOf("google", "youtube", "google-gemini"),
            domains = emptyList()
        ),
        RoutingService(
            id = "meta",
            title = "Instagram / Facebook / WhatsApp",
            iconName = "ic_service_meta",
            geositeCategories = listOf("meta"),
            domains = emptyList()
        ),
        RoutingService(
            id = "twitter",
            title = "X (Twitter)",
            iconName = "ic_service_x",
            geositeCategories = listOf("twitter"),
            domains = emptyList()
        ),
        RoutingService(
            id = "discord",
            title = "Discord",
            iconName = "ic_service_ds",
            geositeCategories = listOf("discord"),
            domains = emptyList()
        ),
        RoutingService(
            id = "signal",
            title = "Signal",
            iconName = "ic_service_message",
            geositeCategories = listOf("signal"),
            domains = emptyList()
        ),
        RoutingService(
            id = "telegram",
            title = "Telegram",
            iconName = "ic_service_tg",
            geositeCategories = listOf("telegram"),
            domains = emptyList(),
            geoipCategories = listOf("telegram")
        ),
        RoutingService(
            id = "tiktok",
            title = "TikTok",
            iconName = "ic_service_tt",
            geositeCategories = listOf("tiktok"),
            domains = emptyList()
        ),
        RoutingService(
            id = "ai",
            title = "AI (ChatGPT, Claude, Gemini)",
            iconName = "ic_service_sparkles",
            geositeCategories = listOf("category-ai-!cn"),
            domains = emptyList()
        ),
        RoutingService(
            id = "snapchat",
            title = "Snapchat",
            iconName = "ic_service_sc",
            geositeCategories = emptyList(),
            domains = listOf("snapchat.com", "sc-cdn.net", "snap-dev.net", "snapkit.com", "snapchatreports.com")
        ),
        RoutingService(
            id = "pokerok",
            title = "PokerOK / GGPoker",
            iconName = "ic_service_spade",
            geositeCategories = emptyList(),
            domains = listOf("pokerok.com", "pokerok.org", "ggpoker.com", "ggpoker.net", "ggpoker.co.uk", "ggn.network")
        )
    )

    /**
     * Scans the list in order and returns the first entry whose id matches exactly, case included;
     * an unknown id gives null.
     */
    fun byId(id: String): RoutingService? = all.firstOrNull { it.id == id }

    /**
     * Разворачивает набор выбранных service-id в конкретные geosite-категории,
     * домены и geoip-категории. Результат отсортирован — независимо от порядка
     * входного Set.
     */
    fun rulesFor(selected: Set<String>): SelectedRules {
        // Sorted sets both drop duplicates and fix the order. For example, selecting {"telegram",
        // "google", "nope"} gives geosite [google, google-gemini, telegram, youtube], geoip
        // [telegram] and no domains.
        val geosite = sortedSetOf<String>()
        val domains = sortedSetOf<String>()
        val geoip = sortedSetOf<String>()
        for (id in selected) {
            // An id with no catalog entry is skipped rather than rejected, so it contributes
            // nothing to the result.
            val service = byId(id) ?: continue
            // Only domains go through normalizeDomain; categories are just lowercased, so
            // surrounding spaces or dots in a category would be kept.
            service.geositeCategories.forEach { geosite.add(it.lowercase()) }
            service.domains.forEach { domains.add(normalizeDomain(it)) }
            service.geoipCategories.forEach { geoip.add(it.lowercase()) }
        }
        // Empty strings are dropped only from domains, because normalizing an entry such as "*."
        // or "." yields "".
        return SelectedRules(
            geositeCategories = geosite.toList(),
            domains = domains.filter { it.isNotEmpty() }.toList(),
            geoipCategories = geoip.toList()
        )
    }

    /** lowercase, без ведущей точки (".pokerok.com" → "pokerok.com"), без wildcard-префикса. */
    private fun normalizeDomain(raw: String): String {
        // For example, " *.Snapchat.COM" becomes "snapchat.com": the code trims and lowercases,
        // cuts a leading "*.", then strips any remaining leading dots, so "*..x.com" also ends as
        // "x.com". Only a leading "*." is removed; a bare "*" stays as it is.
        var s = raw.trim().lowercase()
        if (s.startsWith("*.")) s = s.substring(2)
        return s.trimStart('.')
    }
}
