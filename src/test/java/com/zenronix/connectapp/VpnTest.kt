/*
 * Runs VPN flows across MainActivity, the backend and ConnectVpnService under Robolectric.
 * Robolectric only records the services the app starts, so the test builds the service itself from
 * the recorded intent, and each later command uses a new start id. The service's private
 * boxService and tunFd fields are read by reflection to check that the engine and tun are closed
 * when stopping. Subscriptions are set through backend.activateSubscription on a newly signed-in
 * user. Status is polled from the global VpnStateStore.
 */
package com.zenronix.connectapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenronix.connectapp.data.vpn.ConnectVpnService
import com.zenronix.connectapp.data.vpn.VpnStateStore
import com.zenronix.connectapp.domain.RoutingMode
import com.zenronix.connectapp.domain.VpnFailure
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.stubs.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.BoxService
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * The cast lets shadowOf return the application shadow, which records started services.
     */
    private val app get() = context as Application

    @Before
    fun resetTun() {
        ShadowVpnServiceBuilder.lastEstablished = null
    }

    /** A new user (the demo account stays unsubscribed) subscribed for [days]. */
    private fun subscribed(days: Long = 30): Int {
        container.tokenStore.jwt = runBlocking { container.api.loginWithOAuth("google", "vpn${System.nanoTime()}") }
        // The new user is found as the highest id, which assumes ids grow with creation. A
        // negative days value gives an expiry that is already in the past.
        return backend.users().maxOf { it.id }.also { backend.activateSubscription(it, Instant.now().plus(days, DAYS)) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The Servers node being enabled is the signal that home has loaded with an active
     * subscription; the wait gives up after 5 seconds.
     */
    private fun waitActive() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasContentDescription("Серверы") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitStatus(status: VpnStatus) = compose.waitUntil(5_000) { VpnStateStore.status.value == status }

    /** The system's part: runs the service with the intent the app sent. */
    private fun startService(): ServiceController<ConnectVpnService> =
        Robolectric.buildService(ConnectVpnService::class.java, shadowOf(app).nextStartedService!!).create().startCommand(0, 1)

    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /**
     * The casts fail if either field is null, that is, if the engine is not running.
     */
    private fun engine(s: ConnectVpnService) = (field(s, "boxService") as BoxService) to (field(s, "tunFd") as ParcelFileDescriptor)

    private fun assertClosed(e: Pair<BoxService, ParcelFileDescriptor>, s: ConnectVpnService) {
        // All parts must be released: the engine is marked closed, the tun descriptor is invalid,
        // the service holds neither, and it stopped itself.
        assertEquals(true, field(e.first, "closed"))
        assertFalse(e.second.fileDescriptor.valid())
        assertNull(field(s, "boxService"))
        assertNull(field(s, "tunFd"))
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun connectsToChosenServerWithChosenRouting() {
        subscribed()
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            waitActive()
            compose.onNodeWithContentDescription("Серверы").performClick()
            waitForText("Германия")
            click("Германия")
            compose.onNodeWithContentDescription("Маршрутизация").performClick()
            waitForText("🇷🇺")
            // The flag entry selects RU_DIRECT, which is saved before connecting.
            click("🇷🇺")
            click("Сохранить")
            compose.waitForIdle()
            assertEquals(RoutingMode.RU_DIRECT, container.settingsStore.routing.mode)
            click("Подключиться")

            // peek leaves the intent queued so startService can take it below.
            val intent = shadowOf(app).peekNextStartedService()
            val config = JSONObject(intent.getStringExtra(ConnectVpnService.EXTRA_CONFIG)!!)
            val proxy = config.getJSONArray("outbounds").getJSONObject(0)
            assertEquals("de1.vpn.example", proxy.getString("server"))
            assertEquals("45f6f0f8-88f1-4644-a812-6af0c39b06b9", proxy.getString("uuid"))
            val sets = config.getJSONObject("route").getJSONArray("rule_set")
            // RU_DIRECT needs these two sets in this order, and the first path is a real extracted
            // file.
            assertEquals(listOf("geosite-category-ru", "geoip-ru"), (0 until sets.length()).map { sets.getJSONObject(it).getString("tag") })
            assertTrue(File(sets.getJSONObject(0).getString("path")).isFile)
            // The connection start time is recorded on the click, before the service runs.
            assertNotNull(container.settingsStore.connectionStartedAt)

            val service = startService().get()
            waitStatus(VpnStatus.Connected)
            waitForText("Подключено")
            compose.onNodeWithText("Отключить").assertIsDisplayed()
            val notification = shadowOf(service).lastForegroundNotification
            // "android.text" is the key of Notification.EXTRA_TEXT.
            assertEquals("VPN активен", notification.extras.getString("android.text"))
            assertEquals("Отключить", notification.actions.single().title)
            val tun = ShadowVpnServiceBuilder.lastEstablished!!
            assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
            assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        }
    }

    @Test
    fun connectRefusedWithoutSubscriptionServerOrConsent() {
        // An expired subscription blocks connecting before any service is started.
        val user = subscribed(-1)
        launch().use {
            waitForText("Нет активной подписки")
            click("Подключиться")
            waitForText("Подписка не активна.")
            click("Ок")
        }
        backend.activateSubscription(user, Instant.now().plus(30, DAYS))
        launch().use { scenario ->
            waitActive()
            click("Подключиться")
            waitForText("Сначала выберите сервер.")
            click("Ок")
            // Writes the first server into settings directly, bypassing the picker.
            container.settingsStore.selectedServerUri = runBlocking { container.api.servers() }.first().vlessUri
            click("Подключиться")
            // Without setPrepareResult(null) here, connecting launches the consent activity;
            // cancelling it must produce the permission error.
            scenario.onActivity {
                val consent = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
            }
            waitForText("Нет прав для управления VPN", substring = true)
        }
        // None of the three refusals started the service or recorded a start time.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(container.settingsStore.connectionStartedAt)
    }

    @Test
    fun disconnectButtonClosesEngineAndTun() {
        subscribed()
        ShadowVpnService.setPrepareResult(null)
        val server = runBlocking { container.api.servers() }.first()
        // Preselecting a server and its name in settings skips the picker.
        container.settingsStore.selectedServerUri = server.vlessUri
        container.settingsStore.selectedServerName = server.name
        launch().use {
            waitActive()
            click("Подключиться")
            val controller = startService()
            waitForText("Отключить")
            val engine = engine(controller.get())
            click("Отключить")
            assertNull(container.settingsStore.connectionStartedAt)
            // The click clears the start time at once and queues a stop intent, which is delivered
            // to the same service as start id 2.
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            waitStatus(VpnStatus.Disconnected)
            waitForText("Подключиться")
            assertClosed(engine, controller.get())
        }
    }

    @Test
    fun systemStartUsesSavedServerAndStopsByNotificationOrRevoke() {
        subscribed()
        ShadowVpnService.setPrepareResult(null)
        container.settingsStore.selectedServerUri = runBlocking { container.api.servers() }[2].vlessUri
        // The intent carries no EXTRA_CONFIG, so the service has to build its config from the
        // saved server, here index 2.
        val bare = Intent(context, ConnectVpnService::class.java)
        val controller = Robolectric.buildService(ConnectVpnService::class.java, bare).create().startCommand(0, 1)
        val service = controller.get()
        waitStatus(VpnStatus.Connected)
        val first = engine(service)
        assertEquals("fi1.vpn.example", (field(first.first, "config") as JSONObject).getJSONArray("outbounds").getJSONObject(0).getString("server"))
        // savedIntent is the intent wrapped in the notification's single action; delivering it as
        // a command stops the VPN.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        waitStatus(VpnStatus.Disconnected)
        assertClosed(first, service)

        controller.withIntent(bare).startCommand(0, 3)
        waitStatus(VpnStatus.Connected)
        val second = engine(service)
        // A revoke must tear down just as fully as the notification's stop.
        service.onRevoke()
        waitStatus(VpnStatus.Disconnected)
        assertClosed(second, service)

        container.settingsStore.selectedServerUri = null
        controller.withIntent(bare).startCommand(0, 4)
        // With no saved server the failure is set before startCommand returns, so it is asserted
        // without waiting.
        assertEquals(VpnStatus.Failed(VpnFailure.NO_CONFIG), VpnStateStore.status.value)
        launch().use { waitForText("Сохранённая конфигурация не найдена.") }
    }

    @Test
    fun reconnectsAfterRoutingOrAutoModeWhileConnected() {
        subscribed()
        ShadowVpnService.setPrepareResult(null)
        container.settingsStore.selectedServerUri = runBlocking { container.api.servers() }[1].vlessUri
        launch().use {
            waitActive()
            click("Подключиться")
            val controller = startService()
            waitStatus(VpnStatus.Connected)
            compose.onNodeWithContentDescription("Маршрутизация").performClick()
            waitForText("Выборочный")
            click("Выборочный")
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            waitForText("Переподключить VPN?")
            click("Переподключить")
            // Delivers the queued stop and waits for Disconnected. It then idles the main looper
            // on each poll so queued tasks can send the new start, and returns that start's config
            // without taking it from the queue.
            fun restartedConfig(id: Int): JSONObject {
                compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
                controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, id)
                waitStatus(VpnStatus.Disconnected)
                compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedService() != null }
                return JSONObject(shadowOf(app).peekNextStartedService().getStringExtra(ConnectVpnService.EXTRA_CONFIG)!!)
            }
            // The switch to SELECTIVE shows in the restarted config as a direct final.
            assertEquals("direct", restartedConfig(2).getJSONObject("route").getString("final"))
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
            waitStatus(VpnStatus.Connected)
            compose.onNodeWithContentDescription("Серверы").performClick()
            waitForText("Автоматически — лучший сервер")
            click("Автоматически — лучший сервер")
            val proxy = restartedConfig(4).getJSONArray("outbounds").getJSONObject(0)
            assertEquals("nl1.vpn.example", proxy.getString("server"))
        }
    }
}
