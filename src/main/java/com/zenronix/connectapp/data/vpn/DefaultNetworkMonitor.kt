/*
 * Tracks the system default network and reports its interface name, index and metered state to an
 * InterfaceUpdateListener. Callbacks and the initial active network all go through update, which
 * re-posts itself on the main looper while the interface is unresolved. onLost clears the report
 * only for the network last reported. start must come first, and stop unregisters, drops the
 * listener and cancels queued retries.
 */
package com.zenronix.connectapp.data.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenronix.connectapp.logDetails
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Следит за сетью по умолчанию и сообщает ядру sing-box её интерфейс через
 * updateDefaultInterface.
 */
class DefaultNetworkMonitor(context: Context) {
    private val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Set by start and cleared by stop; while it is null, nothing is reported.
     */
    private var listener: InterfaceUpdateListener? = null
    /**
     * Non-null once start has registered, so a second start returns early without replacing the
     * listener.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network last reported to the listener; it is set only after its interface resolved.
     */
    private var defaultNetwork: Network? = null
    /** The network of the latest callback; retries for any earlier one end. */
    private var latestNetwork: Network? = null
    private val retries = Handler(Looper.getMainLooper())

    @Synchronized
    fun start(listener: InterfaceUpdateListener) {
        if (callback != null) return
        this.listener = listener
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update(network)
            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) = update(network)
            override fun onLost(network: Network) {
                // Plain this here would be the callback, so the monitor's lock is named
                // explicitly. Losing any other network, such as an old one after a switch, is
                // ignored.
                val active = synchronized(this@DefaultNetworkMonitor) {
                    if (network != defaultNetwork) return
                    defaultNetwork = null
                    this@DefaultNetworkMonitor.listener
                } ?: return
                try {
                    // An empty name with index -1 tells the listener there is no default
                    // interface.
                    active.updateDefaultInterface("", -1, false, false)
                } catch (e: Throwable) {
                    Log.e("NetworkInterfaces", "updateDefaultInterface(lost)", e.logDetails())
                }
            }
        }
        callback = networkCallback
        try {
            connectivity.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Throwable) {
            Log.e("NetworkInterfaces", "registerDefaultNetworkCallback", e.logDetails())
            // Clearing the callback lets a later start try again; the listener stays set, so the
            // active network below is still reported once.
            callback = null
        }
        connectivity.activeNetwork?.let(::update)
    }

    @Synchronized
    fun stop() {
        callback?.let {
            try {
                connectivity.unregisterNetworkCallback(it)
            } catch (_: Throwable) {
            }
        }
        callback = null
        listener = null
        defaultNetwork = null
        // A retry that is already running also stops, because it finds the listener null.
        retries.removeCallbacksAndMessages(null)
    }

    /**
     * Имя или индекс интерфейса сети могут быть ещё не известны; тогда
     * повторяем попытку до MAX_RETRIES раз с интервалом RETRY_DELAY_MS.
     */
    private fun update(network: Network, attempt: Int = 0) {
        // The listener is read under the lock and used outside it; a null listener after stop, or
        // a newer default network, ends any pending retry chain.
        val active = synchronized(this) {
            // Attempt 0 is a fresh event and records its network; a retry whose network has since
            // been replaced stops here.
            if (attempt == 0) latestNetwork = network else if (network != latestNetwork) return
            listener
        } ?: return
        val properties = connectivity.getLinkProperties(network)
        val interfaceName = properties?.interfaceName
        val index = interfaceName?.let {
            try {
                NetworkInterface.getByName(it)?.index
            } catch (_: Throwable) {
                null
            }
        }
        // Attempts 0 to 9 re-post after 200 ms each, so a chain makes 11 tries over about 2
        // seconds and then logs.
        if (interfaceName == null || index == null) {
            if (attempt < MAX_RETRIES) {
                retries.postDelayed({ update(network, attempt + 1) }, RETRY_DELAY_MS)
            } else {
                Log.w("NetworkInterfaces", "интерфейс сети по умолчанию не определён")
            }
            return
        }
        // A network that never resolved is never stored, so its later loss is not reported.
        synchronized(this) { defaultNetwork = network }
        val caps = connectivity.getNetworkCapabilities(network)
        // Missing capabilities count as metered.
        val metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
        try {
            active.updateDefaultInterface(interfaceName, index, metered, false)
        } catch (e: Throwable) {
            Log.e("NetworkInterfaces", "updateDefaultInterface", e.logDetails())
        }
    }

    private companion object {
        const val MAX_RETRIES = 10
        const val RETRY_DELAY_MS = 200L
    }
}
