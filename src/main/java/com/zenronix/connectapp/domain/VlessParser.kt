package com.zenronix.connectapp.domain

import java.net.URLDecoder

/**
 * Parses VLESS URIs of the scoped form:
 *
 *   vless://uuid@host:port?encryption=none&security=reality&sni=DOMAIN
 *       &fp=chrome&pbk=PUBLIC_KEY&sid=SHORT_ID&type=tcp&flow=xtls-rprx-vision
 *       #label
 *
 * Unsupported combinations raise a typed [VlessParseException] — never a
 * crash and never a silent success.
 */
object VlessParser {

    fun parse(uri: String): VlessConfig {
        // Trimming first lets pasted text with surrounding whitespace pass the scheme check; the
        // scheme match itself is case-sensitive.
        val trimmed = uri.trim()
        if (!trimmed.startsWith("vless://")) {
            throw VlessParseException("scheme", "Неверный формат VLESS URI. Ожидается: vless://uuid@host:port?...")
        }
        val body = trimmed.removePrefix("vless://")

        // Split off fragment (#label)
        val fragIdx = body.indexOf('#')
        // The fragment is cut before the query, so a '#' ends the query: "u@h:443?sni=a#b" gives
        // label "b" and query "sni=a".
        val label = if (fragIdx >= 0) body.substring(fragIdx + 1) else ""
        val withoutFragment = if (fragIdx >= 0) body.substring(0, fragIdx) else body

        // Split off query
        val qIdx = withoutFragment.indexOf('?')
        val query = if (qIdx >= 0) withoutFragment.substring(qIdx + 1) else ""
        val authority = if (qIdx >= 0) withoutFragment.substring(0, qIdx) else withoutFragment

        // authority == uuid@host:port
        val atIdx = authority.lastIndexOf('@')
        // A result of -1 (no '@') or 0 (empty uuid) is rejected; because the split uses the last
        // '@', any earlier '@' stays inside the uuid.
        if (atIdx <= 0) {
            throw VlessParseException("no_uuid", "Неверный формат UUID")
        }
        val uuid = authority.substring(0, atIdx)
        val hostPort = authority.substring(atIdx + 1)

        val colonIdx = hostPort.lastIndexOf(':')
        // Splitting at the last ':' keeps a bracketed host such as "[::1]:443" whole. A missing
        // colon, or an empty host before it, is reported as bad_port.
        if (colonIdx <= 0) {
            throw VlessParseException("bad_port", "Порт должен быть в диапазоне 1–65535")
        }
        val host = hostPort.substring(0, colonIdx)
        if (host.isBlank()) {
            throw VlessParseException("no_host", "Адрес сервера не указан")
        }
        val portStr = hostPort.substring(colonIdx + 1)
        val port = portStr.toIntOrNull()
        // Non-numeric text, "0" and "70000" all fail here.
        if (port == null || port !in 1..65535) {
            throw VlessParseException("bad_port", "Порт должен быть в диапазоне 1–65535")
        }

        val params = parseQuery(query)

        val security = params["security"]
        // A missing security parameter gives null, which also fails, and the message then shows a
        // fallback text in place of the value.
        if (security != "reality") {
            throw VlessParseException(
                "security",
                "Неподдерживаемый тип безопасности: ${security ?: "не указан"}. Сейчас поддерживается reality."
            )
        }

        val publicKey = params["pbk"] ?: ""
        if (publicKey.isBlank()) {
            throw VlessParseException("no_pbk", "В ссылке нет публичного ключа Reality (pbk)")
        }

        val sni = params["sni"] ?: ""
        if (sni.isBlank()) {
            throw VlessParseException("no_sni", "Для Reality-конфигурации нужен SNI/ServerName домена")
        }

        // A missing or blank type defaults to tcp; any other value is rejected.
        val network = params["type"]?.ifBlank { null } ?: "tcp"
        if (network != "tcp") {
            throw VlessParseException(
                "transport",
                "Неподдерживаемый транспорт: $network. Сейчас поддерживается только tcp."
            )
        }

        val shortId = params["sid"] ?: ""
        // sid and flow may stay empty; a missing or blank fp falls back to chrome.
        val fingerprint = params["fp"]?.ifBlank { null } ?: "chrome"
        val flow = params["flow"] ?: ""

        return VlessConfig(
            uuid = uuid,
            host = host,
            port = port,
            sni = sni,
            publicKey = publicKey,
            shortId = shortId,
            fingerprint = fingerprint,
            flow = flow,
            network = network,
            label = label.urlDecode().ifBlank { host }
        )
    }

    private fun parseQuery(query: String): Map<String, String> {
        return query.split('&')
            .filter { it.isNotBlank() }
            .mapNotNull {
                val eq = it.indexOf('=')
                // Pairs with no '=' or an empty key are dropped. A value may be empty, so "sni="
                // reaches the blank check. For a repeated key, toMap keeps the last value.
                if (eq <= 0) null
                else it.substring(0, eq).urlDecode() to it.substring(eq + 1).urlDecode()
            }
            .toMap()
    }

    /**
     * URLDecoder also turns '+' into a space. On malformed input such as "%zz", the original
     * string is returned unchanged.
     */
    private fun String.urlDecode(): String = try {
        URLDecoder.decode(this, "UTF-8")
    } catch (e: Throwable) {
        this
    }
}
