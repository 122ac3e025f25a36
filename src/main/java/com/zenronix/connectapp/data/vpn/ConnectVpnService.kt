/*
 * Runs a foreground VPN service that builds a TUN interface through VpnService.Builder and runs a
 * libbox BoxService over it, while also serving as the PlatformInterface that libbox calls back
 * into. A start command posts the notification and hands the config to startCore on a new thread,
 * and libbox's openTun callback stores the TUN descriptor in tunFd. The fields tunFd, boxService,
 * lastStartId, starting and stopRequested are read and written under lifecycleLock by the command,
 * start and stop threads. A stop that arrives while a start is running only sets stopRequested,
 * and startCore carries out the stop once start returns. Every status change is published through
 * VpnStateStore.
 */
package com.zenronix.connectapp.data.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zenronix.connectapp.MainActivity
import com.zenronix.connectapp.R
import com.zenronix.connectapp.domain.VpnFailure
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.logDetails
import com.zenronix.connectapp.ui.AppContainer
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException

/** Фоновая служба VPN: поднимает TUN через VpnService и запускает libbox. */
class ConnectVpnService : VpnService(), PlatformInterface {

    private val lifecycleLock = Any()
    private var tunFd: ParcelFileDescriptor? = null
    private var boxService: BoxService? = null
    /**
     * The newest startId seen, so stopSelfSafely stops the service only when no newer command has
     * been delivered.
     */
    private var lastStartId = 0
    /**
     * starting is true from just before the core thread launches until startCore publishes or
     * fails; stopRequested marks a stop received during that window.
     */
    private var starting = false
    private var stopRequested = false

    /**
     * Created on first use, which may be the stop call in closeResources even when monitoring
     * never started.
     */
    private val networkMonitor by lazy { DefaultNetworkMonitor(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before anything else so that stop commands also count for stopSelfResult.
        synchronized(lifecycleLock) { lastStartId = startId }
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // A repeated start while one is starting or running is ignored and changes no state.
        if (synchronized(lifecycleLock) { starting || boxService != null }) return START_NOT_STICKY

        // Without a config in the intent (e.g. an always-on start by the system), the saved
        // server is used.
        val config = intent?.getStringExtra(EXTRA_CONFIG)?.takeIf { it.isNotBlank() }
            ?: VpnController.buildConfigForSavedServer(this, AppContainer.get(this).settingsStore)
        if (config.isNullOrBlank()) {
            VpnStateStore.update(VpnStatus.Failed(VpnFailure.NO_CONFIG))
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // Set before the thread launches so that a stop arriving right after sees starting and
        // defers to startCore.
        synchronized(lifecycleLock) {
            starting = true
            stopRequested = false
        }
        startForegroundNotification()
        VpnStateStore.update(VpnStatus.Connecting)
        // Setup and start run off the main thread; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after it is killed.
        Thread { startCore(config) }.start()
        return START_NOT_STICKY
    }

    private fun startCore(config: String) {
        var service: BoxService? = null
        try {
            val workingDir = File(filesDir, "box").apply { mkdirs() }
            val setupOptions = SetupOptions().apply {
                setBasePath(filesDir.absolutePath)
                setWorkingPath(workingDir.absolutePath)
                setTempPath(cacheDir.absolutePath)
                setFixAndroidStack(true)
            }
            Libbox.setup(setupOptions)
            service = Libbox.newService(config, this)
            service.start()
            // The check and the publish happen in one locked step, so a stop that races the start
            // either sees boxService set or leaves stopRequested for this block to find.
            val stopAfterStart = synchronized(lifecycleLock) {
                starting = false
                if (stopRequested) {
                    true
                } else {
                    boxService = service
                    false
                }
            }
            // Deferred stop: the just-started service is never published, so it is closed here
            // along with the TUN before reporting Disconnected.
            if (stopAfterStart) {
                runCatching { service.close() }
                closeTun()
                finishStopped()
                return
            }
            VpnStateStore.update(VpnStatus.Connected)
            return
        } catch (error: Exception) {
            Log.e(TAG, "не удалось запустить туннель", error.logDetails())
        }
        // Failure path: clears starting, closes any half-built service, releases the TUN and
        // monitor, and reports START_FAILED.
        synchronized(lifecycleLock) { starting = false }
        runCatching { service?.close() }
        closeResources()
        VpnStateStore.update(VpnStatus.Failed(VpnFailure.START_FAILED))
        stopSelfSafely()
    }

    override fun onDestroy() {
        // If a start is still running, boxService is still null, so startCore must close the
        // service once its start returns.
        synchronized(lifecycleLock) {
            if (starting) stopRequested = true
        }
        Thread { closeResources() }.start()
        super.onDestroy()
    }

    /**
     * Called when the system revokes VPN permission; it follows the same path as the
     * notification's stop action.
     */
    override fun onRevoke() {
        stopTunnel()
    }

    private fun stopTunnel() {
        // Handles three cases: a start in progress is deferred, nothing open finishes at once, and
        // otherwise closing runs on a worker thread.
        val wasStarting = synchronized(lifecycleLock) {
            if (starting) {
                stopRequested = true
                true
            } else {
                false
            }
        }
        // Only the status changes here; startCore sees stopRequested and calls finishStopped.
        if (wasStarting) {
            VpnStateStore.update(VpnStatus.Disconnecting)
            return
        }

        val hasResources = synchronized(lifecycleLock) {
            boxService != null || tunFd != null
        }
        if (!hasResources) {
            finishStopped()
            return
        }

        VpnStateStore.update(VpnStatus.Disconnecting)
        // Closing the box service can block, so it runs off the calling thread.
        Thread {
            closeResources()
            finishStopped()
        }.start()
    }

    private fun finishStopped() {
        stopSelfSafely()
        VpnStateStore.update(VpnStatus.Disconnected)
    }

    /**
     * Removes the notification, then asks to stop with the last recorded id; if id 4 was delivered
     * while lastStartId is still 3, stopSelfResult returns false and the service keeps running.
     */
    private fun stopSelfSafely() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        val startId = synchronized(lifecycleLock) { lastStartId }
        if (!stopSelfResult(startId)) {
            Log.d(TAG, "stopSelfResult отклонён: есть более новая команда")
        }
    }

    /**
     * Each resource is taken and cleared under the lock, so concurrent callers close it at most
     * once; a failed close is only logged.
     */
    private fun closeResources() {
        val service = synchronized(lifecycleLock) {
            boxService.also { boxService = null }
        }
        service?.runCatching { close() }?.onFailure { Log.e(TAG, "close box", it.logDetails()) }
        closeTun()
        networkMonitor.stop()
    }

    private fun closeTun() {
        val descriptor = synchronized(lifecycleLock) {
            tunFd.also { tunFd = null }
        }
        descriptor?.runCatching { close() }
    }

    /**
     * The stop button sends ACTION_STOP back to this service through onStartCommand; request codes
     * 0 and 1 keep the two pending intents distinct.
     */
    private fun startForegroundNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ConnectVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("connect")
            .setContentText("VPN активен")
            .setSmallIcon(R.drawable.ic_star)
            .setContentIntent(openIntent)
            .addAction(0, "Отключить", stopIntent)
            .setOngoing(true)
            .build()
        // API 34 and later need an explicit foreground type, so special use is passed there and 0
        // below it.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    // PlatformInterface

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect routes libbox's own sockets outside the tunnel to avoid a loop; a failure throws
     * back into libbox.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) error("не удалось защитить сокет $fd от петли")
    }

    @Throws(UnknownHostException::class)
    override fun openTun(options: TunOptions): Int {
        // A non-null prepare result means the user has not granted VPN consent, so no interface
        // can be built.
        if (prepare(this) != null) {
            error("Нет прав для управления VPN. Разрешите доступ в настройках устройства.")
        }

        val builder = Builder()
            .setSession("connect")
            .setMtu(options.mtu)

        // These flags let the default routes below be added only for address families that
        // actually have an address.
        var hasIPv4 = false
        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            hasIPv4 = true
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        var hasIPv6 = false
        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            hasIPv6 = true
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            runCatching { options.dnsServerAddress.value }
                .onSuccess { builder.addDnsServer(it) }
                .onFailure { Log.w(TAG, "адрес DNS недоступен", it.logDetails()) }

            val inet4Routes = options.inet4RouteAddress
            if (inet4Routes.hasNext()) {
                while (inet4Routes.hasNext()) {
                    val route = inet4Routes.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            } else if (hasIPv4) {
                builder.addRoute("0.0.0.0", 0)
            }

            val inet6Routes = options.inet6RouteAddress
            if (inet6Routes.hasNext()) {
                while (inet6Routes.hasNext()) {
                    val route = inet6Routes.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            } else if (hasIPv6) {
                builder.addRoute("::", 0)
            }

            // excludeRoute exists only from API 33, so excluded routes are dropped on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val exclude4 = options.inet4RouteExcludeAddress
                while (exclude4.hasNext()) {
                    val route = exclude4.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                }
                val exclude6 = options.inet6RouteExcludeAddress
                while (exclude6.hasNext()) {
                    val route = exclude6.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                }
            }

            // Keeps this app's own traffic out of the tunnel; a failure here is ignored.
            runCatching { builder.addDisallowedApplication(packageName) }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // The ParcelFileDescriptor stays owned here and is released by closeTun, while libbox
        // receives only the raw int.
        val fd = builder.establish()
            ?: error("Не удалось создать TUN-интерфейс")
        synchronized(lifecycleLock) { tunFd = fd }
        return fd.fd
    }

    /**
     * Lookups of connection owner, package and uid all throw, so libbox gets an error for any such
     * query.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int = error("определение владельца соединения не поддерживается")

    override fun packageNameByUid(uid: Int): String =
        error("определение пакета по uid не поддерживается")

    override fun uidByPackageName(packageName: String): Int =
        error("определение uid по пакету не поддерживается")

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor.start(listener)
    }

    /**
     * The listener argument is ignored; the single monitor is stopped whatever listener is passed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor.stop()
    }

    @Throws(SocketException::class, UnknownHostException::class)
    override fun getInterfaces(): NetworkInterfaceIterator = collectInterfaces(this)

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    /**
     * An empty iterator: no system certificates are passed to libbox.
     */
    override fun systemCertificates(): StringIterator = StringArray(emptyList<String>().iterator())

    override fun clearDNSCache() {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun writeLog(message: String) {}

    override fun useProcFS(): Boolean = false

    companion object {
        private const val TAG = "ConnectVpnService"
        /**
         * EXTRA_CONFIG and ACTION_STOP are public so that callers can build start and stop
         * intents.
         */
        const val EXTRA_CONFIG = "config"
        const val ACTION_STOP = "com.zenronix.connectapp.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
