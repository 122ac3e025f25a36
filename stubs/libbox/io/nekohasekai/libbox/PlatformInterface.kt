// Stand-in for libbox (sing-box's Android library): what the app implements for the core.
package io.nekohasekai.libbox

interface PlatformInterface {
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator
    fun clearDNSCache()
    fun sendNotification(notification: Notification)
    fun localDNSTransport(): LocalDNSTransport?
    fun writeLog(message: String)
    fun useProcFS(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(
        name: String,
        index: Int,
        isExpensive: Boolean,
        isConstrained: Boolean,
    )
}

interface LocalDNSTransport

/**
 * Has no fields in this stub; libbox's WIFIState carries the network's SSID and BSSID.
 */
class WIFIState

class Notification
