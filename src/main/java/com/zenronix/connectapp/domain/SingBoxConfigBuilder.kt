/*
 * Builds the complete sing-box JSON config text for a TUN inbound from a VLESS server description,
 * a routing policy and paths to local rule-set files. build assembles the log, DNS, inbound,
 * outbound, route and cache sections. The DNS and route parts branch on the routing mode and, in
 * selective mode, read the same ServiceCatalog expansion. requiredRuleSets derives the rule-set
 * tags a policy needs by the same rules. Before calling build, the caller must put a path for each
 * of those tags in ruleSetPaths, or localRuleSet throws. Tags for DNS servers and outbounds are
 * cross-referenced between sections and must stay in step.
 */
package com.zenronix.connectapp.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сборка конфигурации sing-box из доменных моделей и путей к локальным файлам
 * rule-set. Весь трафик прокси идёт в один VLESS-Reality outbound.
 *
 * Все JSONObject/JSONArray собираются программно через org.json.
 */
object SingBoxConfigBuilder {

    /**
     * These strings serve both as the tag inside the config and as the key looked up in
     * ruleSetPaths, so the caller's map must use them exactly.
     */
    const val TAG_GEOSITE_RU = "geosite-category-ru"
    const val TAG_GEOIP_RU = "geoip-ru"

    /**
     * DNS server tags are referenced from DNS rules, the DNS "final" field, the route's
     * default_domain_resolver and the proxy's domain_resolver; renaming one means renaming every
     * reference.
     */
    private const val DNS_PROXY = "dns-proxy"
    private const val DNS_DIRECT = "dns-direct"
    private const val DNS_LOCAL = "dns-local"

    /**
     * Interface addresses of the TUN inbound, one IPv4 and one IPv6 prefix, written together as a
     * two-element address array.
     */
    private const val TUN_ADDRESS = "172.19.0.1/30"
    private const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1/126"
    private const val TUN_MTU = 1500

    fun build(
        config: VlessConfig,
        routing: RoutingSettings,
        cacheFilePath: String,
        ruleSetPaths: Map<String, String> = emptyMap()
    ): String {
        val root = JSONObject()

        root.put("log", JSONObject().put("level", "info").put("timestamp", true))
        root.put("dns", buildDns(routing))
        // One TUN inbound, tagged tun-in, carries all captured traffic; auto_route lets sing-box
        // set up the routes to it itself.
        root.put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("type", "tun")
                    .put("tag", "tun-in")
                    .put("address", JSONArray().put(TUN_ADDRESS).put(TUN_ADDRESS_V6))
                    .put("mtu", TUN_MTU)
                    .put("auto_route", true)
                    .put("strict_route", true)
                    .put("stack", "mixed")
            )
        )
        // The outbound tags "proxy" and "direct" created here are the names that the DNS detour,
        // every route rule and the route's final field point to.
        root.put("outbounds", JSONArray().put(buildProxyOutbound(config)).put(directOutbound()))
        root.put("route", buildRoute(routing, ruleSetPaths))
        root.put(
            "experimental",
            JSONObject().put(
                "cache_file",
                JSONObject().put("enabled", true).put("path", cacheFilePath)
            )
        )

        // An indent of 2 gives multi-line JSON; the returned string is the only output, and
        // nothing is written to disk here.
        return root.toString(2)
    }

    /**
     * Какие rule-set-ы нужны для данной политики маршрутизации — по тем же
     * правилам, что и build().
     */
    fun requiredRuleSets(routing: RoutingSettings): List<String> = when (routing.mode) {
        // FULL: весь трафик в туннель, список не нужен.
        RoutingMode.FULL -> emptyList()
        // Must name the same two tags that buildRoute declares for RU_DIRECT; otherwise the caller
        // would not prepare their paths and localRuleSet would throw.
        RoutingMode.RU_DIRECT -> listOf(TAG_GEOSITE_RU, TAG_GEOIP_RU)
        RoutingMode.SELECTIVE -> {
            val selected = ServiceCatalog.rulesFor(routing.selectedServices)
            // For example, selecting only "telegram" gives ["geosite-telegram", "geoip-telegram"].
            // Geosite tags always come before geoip tags, each group sorted, and an entry with no
            // geosite or geoip categories adds no tags.
            selected.geositeCategories.map { "geosite-$it" } +
                selected.geoipCategories.map { "geoip-$it" }
        }
    }

    private fun buildProxyOutbound(config: VlessConfig): JSONObject {
        val reality = JSONObject()
            .put("enabled", true)
            .put("public_key", config.publicKey)

        // short_id and flow are written only when non-blank, so an empty value leaves the key out
        // instead of sending an empty string.
        if (config.shortId.isNotBlank()) {
            reality.put("short_id", config.shortId)
        }

        val tls = JSONObject()
            .put("enabled", true)
            .put("server_name", config.sni)
            .put(
                "utls",
                JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", config.fingerprint)
            )
            .put("reality", reality)

        val outbound = JSONObject()
            .put("type", "vless")
            .put("tag", "proxy")
            .put("server", config.host)
            .put("server_port", config.port)
            .put("uuid", config.uuid)

        if (config.flow.isNotBlank()) {
            outbound.put("flow", config.flow)
        }

        // Адрес сервера резолвится через локальный DNS, а не через сам прокси.
        outbound.put("domain_resolver", DNS_LOCAL)

        return outbound.put("tls", tls)
    }

    private fun directOutbound(): JSONObject =
        JSONObject().put("type", "direct").put("tag", "direct")

    /**
     * Every mode lists dns-local, because the proxy outbound's domain_resolver names it. dns-proxy
     * sends its TCP queries out through the "proxy" outbound via detour, so lookups sent to it
     * travel inside the tunnel.
     */
    private fun buildDns(routing: RoutingSettings): JSONObject {
        val dnsProxy = JSONObject()
            .put("tag", DNS_PROXY)
            .put("type", "tcp")
            .put("server", "1.1.1.1")
            .put("detour", "proxy")

        val dnsDirect = JSONObject()
            .put("tag", DNS_DIRECT)
            .put("type", "udp")
            .put("server", "77.88.8.8")

        val dnsLocal = JSONObject()
            .put("tag", DNS_LOCAL)
            .put("type", "local")

        // All modes resolve IPv4 only, so names get no IPv6 answers even though the TUN inbound
        // also has an IPv6 address.
        val dns = JSONObject().put("strategy", "ipv4_only")

        when (routing.mode) {
            // FULL has no direct server and no rules, so every lookup ends at dns-proxy, apart
            // from the proxy's own server name, which goes to dns-local.
            RoutingMode.FULL -> {
                // Один внешний DNS через прокси, без правил разрешения.
                dns.put("servers", JSONArray().put(dnsProxy).put(dnsLocal))
                    .put("final", DNS_PROXY)
            }
            RoutingMode.RU_DIRECT -> {
                // Names in the RU geosite set resolve through dns-direct, and all other names fall
                // through to dns-proxy; the RU geoip set is not used in DNS.
                dns.put("servers", JSONArray().put(dnsProxy).put(dnsDirect).put(dnsLocal))
                    .put(
                        "rules",
                        JSONArray().put(
                            JSONObject()
                                .put("rule_set", JSONArray().put(TAG_GEOSITE_RU))
                                .put("server", DNS_DIRECT)
                        )
                    )
                    .put("final", DNS_PROXY)
            }
            // Selective mode inverts the default: rules send only the selected services to
            // dns-proxy, and final is dns-direct. Geoip categories get no DNS rule here.
            RoutingMode.SELECTIVE -> {
                val rules = JSONArray()
                val selected = ServiceCatalog.rulesFor(routing.selectedServices)
                // Each rule is added only when its list is non-empty, so a service covered only by
                // domains yields just the domain_suffix rule.
                if (selected.geositeCategories.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put(
                                "rule_set",
                                jsonArray(selected.geositeCategories.map { "geosite-$it" })
                            )
                            .put("server", DNS_PROXY)
                    )
                }
                if (selected.domains.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("domain_suffix", jsonArray(selected.domains))
                            .put("server", DNS_PROXY)
                    )
                }
                dns.put("servers", JSONArray().put(dnsProxy).put(dnsDirect).put(dnsLocal))
                // The "rules" key is omitted when both lists are empty; selecting nothing, or only
                // unknown ids, therefore leaves every lookup on dns-direct.
                if (rules.length() > 0) dns.put("rules", rules)
                // По умолчанию DNS напрямую; через прокси — только выбранные сервисы.
                dns.put("final", DNS_DIRECT)
            }
        }

        return dns
    }

    /**
     * Route rules are matched top to bottom. The four common rules therefore come first in every
     * mode, and the mode-specific rules follow.
     */
    private fun buildRoute(
        routing: RoutingSettings,
        ruleSetPaths: Map<String, String>
    ): JSONObject {
        val rules = JSONArray()
        // Sniffing runs first so that later domain-based rules can see the domain of connections
        // that arrive as bare addresses. DNS traffic is then hijacked to the dns section, QUIC is
        // rejected, and private addresses go direct before any mode rule can send them to the
        // proxy.
        rules.put(JSONObject().put("action", "sniff"))
        rules.put(JSONObject().put("action", "hijack-dns").put("protocol", "dns"))
        rules.put(JSONObject().put("action", "reject").put("protocol", "quic"))
        rules.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))

        val ruleSets = JSONArray()

        // Each branch yields the pair (default domain resolver, final outbound). FULL and
        // RU_DIRECT send unmatched traffic to proxy and resolve with dns-proxy; SELECTIVE sends it
        // direct and resolves with dns-direct, which matches the DNS "final" choices in buildDns.
        val (dnsResolver, fallbackOutbound) = when (routing.mode) {
            RoutingMode.FULL -> {
                // Весь остальной трафик в туннель.
                DNS_PROXY to "proxy"
            }
            RoutingMode.RU_DIRECT -> {
                // The two rule sets declared here are exactly those that requiredRuleSets lists
                // for RU_DIRECT; a missing path makes localRuleSet throw.
                ruleSets.put(localRuleSet(ruleSetPaths, TAG_GEOSITE_RU))
                ruleSets.put(localRuleSet(ruleSetPaths, TAG_GEOIP_RU))
                rules.put(
                    JSONObject()
                        .put("rule_set", JSONArray().put(TAG_GEOSITE_RU).put(TAG_GEOIP_RU))
                        .put("outbound", "direct")
                )
                DNS_PROXY to "proxy"
            }
            RoutingMode.SELECTIVE -> {
                val selected = ServiceCatalog.rulesFor(routing.selectedServices)
                // Declarations are added per tag, geosite here and geoip below, giving the same
                // tags in the same order as requiredRuleSets.
                selected.geositeCategories.map { "geosite-$it" }.forEach { tag ->
                    ruleSets.put(localRuleSet(ruleSetPaths, tag))
                }
                // The geosite, domain_suffix and geoip rules all target proxy, so their order
                // among themselves does not change the outcome; anything unmatched goes direct via
                // the final outbound.
                if (selected.geositeCategories.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put(
                                "rule_set",
                                jsonArray(selected.geositeCategories.map { "geosite-$it" })
                            )
                            .put("outbound", "proxy")
                    )
                }
                if (selected.domains.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("domain_suffix", jsonArray(selected.domains))
                            .put("outbound", "proxy")
                    )
                }
                selected.geoipCategories.map { "geoip-$it" }.forEach { tag ->
                    ruleSets.put(localRuleSet(ruleSetPaths, tag))
                }
                if (selected.geoipCategories.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("rule_set", jsonArray(selected.geoipCategories.map { "geoip-$it" }))
                            .put("outbound", "proxy")
                    )
                }
                DNS_DIRECT to "direct"
            }
        }

        val route = JSONObject()
        // The rule_set key is written only when something was declared, which never happens in
        // FULL mode. In SELECTIVE mode it is absent when the selection has no geosite or geoip
        // categories.
        if (ruleSets.length() > 0) route.put("rule_set", ruleSets)

        // auto_detect_interface is set in every mode and lets sing-box bind outgoing connections
        // to the detected default interface.
        return route
            .put("rules", rules)
            .put("final", fallbackOutbound)
            .put("default_domain_resolver", dnsResolver)
            .put("auto_detect_interface", true)
    }

    /**
     * When ruleSetPaths lacks the tag, this throws IllegalArgumentException with a message naming
     * the tag, which aborts the whole build. Each file is declared as a binary rule set read from
     * the given path.
     */
    private fun localRuleSet(ruleSetPaths: Map<String, String>, tag: String): JSONObject {
        val path = requireNotNull(ruleSetPaths[tag]) {
            "нет локального rule-set для тега $tag"
        }
        return JSONObject()
            .put("type", "local")
            .put("tag", tag)
            .put("format", "binary")
            .put("path", path)
    }

    /**
     * Copies the strings in list order, so the sorted order from ServiceCatalog carries into the
     * JSON arrays.
     */
    private fun jsonArray(items: List<String>): JSONArray {
        val array = JSONArray()
        items.forEach { array.put(it) }
        return array
    }
}
