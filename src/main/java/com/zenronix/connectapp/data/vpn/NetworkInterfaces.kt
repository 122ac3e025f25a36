/*
 * Builds the interface list handed to libbox in two passes. First, each java.net interface yields
 * an entry with name, index, MTU, prefix-form addresses and OsConstants flags, typed Other with no
 * DNS servers. Then each ConnectivityManager network is matched by interface name to overwrite
 * type, DNS servers and metered state. If enumeration fails, the list is empty; if the second pass
 * fails, the entries keep what they already have.
 */
package com.zenronix.connectapp.data.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.system.OsConstants
import android.util.Log
import com.zenronix.connectapp.logDetails
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator
import java.net.Inet6Address
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections

private const val TAG = "NetworkInterfaces"

/**
 * Собирает список сетевых интерфейсов для sing-box из java.net.NetworkInterface
 * и дополняет его типом, DNS-серверами и лимитностью из ConnectivityManager.
 */
fun collectInterfaces(context: Context): NetworkInterfaceIterator {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Any failure while enumerating gives an empty list, and so an empty iterator.
    val javaInterfaces = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
    }.getOrDefault(emptyList())

    val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
    for (iface in javaInterfaces) {
        val entry = io.nekohasekai.libbox.NetworkInterface()
        entry.name = iface.name
        entry.index = iface.index
        // If reading the MTU throws, the entry keeps its default.
        runCatching { entry.mtu = iface.mtu }
        entry.addresses = StringArray(iface.interfaceAddresses.map(::toPrefix).iterator())
        var flags = 0
        // RUNNING is set from isUp alone.
        if (iface.isUp) flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        if (iface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
        if (iface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
        if (runCatching { iface.supportsMulticast() }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_MULTICAST
        }
        entry.flags = flags
        // These defaults remain for any interface that no network below matches.
        entry.type = Libbox.InterfaceTypeOther
        entry.dnsServer = StringArray(emptyList<String>().iterator())
        result.add(entry)
    }

    // Дополняем тип, DNS-серверы и лимитность данными ConnectivityManager;
    // интерфейсы сопоставляются по имени.
    runCatching {
        @Suppress("DEPRECATION")
        for (network in connectivity.allNetworks) {
            val props = connectivity.getLinkProperties(network) ?: continue
            val name = props.interfaceName ?: continue
            // Networks whose interface was not enumerated are skipped, and only the first entry
            // with that name is updated.
            val entry = result.firstOrNull { it.name == name } ?: continue
            // Without capabilities, the type, DNS and metered fields all keep their defaults.
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            // The order decides ties: a network with both Wi-Fi and cellular transports counts as
            // Wi-Fi.
            entry.type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Libbox.InterfaceTypeWIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Libbox.InterfaceTypeCellular
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Libbox.InterfaceTypeEthernet
                else -> Libbox.InterfaceTypeOther
            }
            // Addresses without a host address are dropped.
            entry.dnsServer = StringArray(props.dnsServers.mapNotNull { it.hostAddress }.iterator())
            entry.metered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).not()
        }
    }.onFailure {
        Log.e(TAG, "не удалось дополнить интерфейсы", it.logDetails())
    }
    return InterfaceArray(result.iterator())
}

private fun toPrefix(address: InterfaceAddress): String {
    val raw = address.address
    // Для IPv6 адрес пересобирается без scope id в текстовом виде.
    val host = if (raw is Inet6Address) {
        Inet6Address.getByAddress(null, raw.address, null).hostAddress
    } else {
        raw.hostAddress
    }
    return "$host/${address.networkPrefixLength}"
}
