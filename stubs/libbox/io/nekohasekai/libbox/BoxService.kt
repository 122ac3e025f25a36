// Stand-in for libbox (sing-box's Android library): the service opens the TUN and
// follows the default network; it routes no traffic.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class BoxService internal constructor(
    private val config: JSONObject,
    private val platform: PlatformInterface,
) {
    /** The last default interface the platform reported; nothing reads it. */
    private var defaultInterface = ""
    private var closed = false

    private val listener = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(
            name: String,
            index: Int,
            isExpensive: Boolean,
            isConstrained: Boolean,
        ) {
            defaultInterface = name
        }
    }

    /** Opens the TUN described by the tun inbound, then starts the default-interface monitor. */
    fun start() {
        val inbounds = config.getJSONArray("inbounds")
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .first { it.optString("type") == "tun" }
        val addresses = tun.optJSONArray("address") ?: JSONArray()
        val prefixes = (0 until addresses.length()).map {
            val text = addresses.getString(it)
            RoutePrefix(text.substringBefore('/'), text.substringAfter('/').toInt())
        }
        val (inet6, inet4) = prefixes.partition { ':' in it.address() }
        val options = TunOptions(
            tun.optInt("mtu", 9000),
            tun.optBoolean("auto_route"),
            inet4,
            inet6,
            inet4.firstOrNull()?.let { nextAddress(it.address()) },
        )
        // The descriptor openTun returns is dropped in this stub; libbox's real service reads and
        // writes the tunnel's packets through it.
        platform.openTun(options)
        platform.startDefaultInterfaceMonitor(listener)
        val interfaces = platform.getInterfaces()
        while (interfaces.hasNext()) interfaces.next()
    }

    /** Stops the default-interface monitor; later calls do nothing. */
    fun close() {
        if (closed) return
        closed = true
        platform.closeDefaultInterfaceMonitor(listener)
    }

    /** The address after [address], e.g. 172.19.0.1 -> 172.19.0.2, as sing-box picks its DNS. */
    private fun nextAddress(address: String): String {
        val value = address.split('.').fold(0L) { acc, part -> acc * 256 + part.toInt() } + 1
        return (3 downTo 0).joinToString(".") { ((value shr (8 * it)) and 255).toString() }
    }
}
