/*
 * Adapts a Kotlin iterator to the iterator interface that libbox calls, forwarding each call
 * unchanged.
 */
package com.zenronix.connectapp.data.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/** Hands a Kotlin iterator of network interfaces to libbox. */
class InterfaceArray(private val iterator: Iterator<NetworkInterface>) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = iterator.hasNext()

    /**
     * Called past the end, this throws, as the wrapped iterator does.
     */
    override fun next(): NetworkInterface = iterator.next()
}
