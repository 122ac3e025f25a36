// Stand-in for libbox (sing-box's Android library): the TUN settings handed to openTun.
package io.nekohasekai.libbox

class TunOptions internal constructor(
    val mtu: Int,
    val autoRoute: Boolean,
    private val inet4: List<RoutePrefix>,
    private val inet6: List<RoutePrefix>,
    private val dnsServer: String?,
) {
    val inet4Address: RoutePrefixIterator get() = RoutePrefixIterator(inet4)
    val inet6Address: RoutePrefixIterator get() = RoutePrefixIterator(inet6)
    /**
     * Always empty in this stub, whatever the config holds; libbox fills the route and exclude
     * lists from the tun inbound's route settings.
     */
    val inet4RouteAddress: RoutePrefixIterator get() = RoutePrefixIterator(emptyList())
    val inet6RouteAddress: RoutePrefixIterator get() = RoutePrefixIterator(emptyList())
    val inet4RouteExcludeAddress: RoutePrefixIterator get() = RoutePrefixIterator(emptyList())
    val inet6RouteExcludeAddress: RoutePrefixIterator get() = RoutePrefixIterator(emptyList())

    /** Throws when the TUN has no IPv4 address to derive the DNS server from. */
    val dnsServerAddress: StringBox
        get() = StringBox(dnsServer ?: error("no IPv4 address for the DNS server"))
}

class RoutePrefix internal constructor(private val host: String, private val bits: Int) {
    fun address(): String = host
    fun prefix(): Int = bits
}

class RoutePrefixIterator internal constructor(prefixes: List<RoutePrefix>) {
    private val iterator = prefixes.iterator()

    fun hasNext(): Boolean = iterator.hasNext()
    fun next(): RoutePrefix = iterator.next()
}

class StringBox internal constructor(val value: String)
