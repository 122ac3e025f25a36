// Stand-in for the TUN device under Robolectric: VpnService.Builder records what it is given and
// establish() hands back a descriptor on a temp file.
package com.zenronix.connectapp.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    /** Entries as "address/prefix". */
    val addresses = mutableListOf<String>()

    /** Entries as "address/prefix". */
    val routes = mutableListOf<String>()

    val dnsServers = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        // Stored unchecked; Android's Builder throws IllegalArgumentException for a bad address or
        // prefix.
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    /** Publishes this builder as [lastEstablished] and returns a descriptor on a new temp file. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Never null here; Android's establish() returns null if the app isn't prepared or was
        // revoked.
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        lastEstablished = this
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder whose establish() ran last; a test may set it back to null. */
        @Volatile
        var lastEstablished: ShadowVpnServiceBuilder? = null
    }
}
