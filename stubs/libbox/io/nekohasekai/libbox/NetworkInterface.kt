// Stand-in for libbox (sing-box's Android library): interface list types the app fills in.
package io.nekohasekai.libbox

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var addresses: StringIterator? = null
    var flags: Int = 0
    var type: Int = Libbox.InterfaceTypeOther
    var dnsServer: StringIterator? = null
    var metered: Boolean = false
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}
