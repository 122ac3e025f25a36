/*
 * End-to-end tests of the home screen, run from MainActivity against the shared backend. They
 * cover subscription loading with silent token refresh, retry after a failed load, and logout on
 * unknown tokens. They also cover the server list, manual and automatic server choice, routing
 * that survives a restart, and reload on resume. Each test signs up its own user, waits on texts
 * and content descriptions, then checks storage.
 */
package com.zenronix.connectapp

import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.zenronix.connectapp.data.auth.Jwt
import com.zenronix.connectapp.domain.RoutingMode
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.ServiceCatalog
import com.zenronix.connectapp.ui.AppContainer
import com.zenronix.connectapp.ui.home.HomeViewModel
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    /** A new user of its own (the replacement is shared by the whole JVM); inactive unless [active]. */
    private fun newUser(active: Boolean = false): Int {
        // A random subject creates a new Google user on every call, and the newest user on the
        // server is taken as its id.
        container.tokenStore.jwt = runBlocking { container.api.loginWithOAuth("google", "home-${UUID.randomUUID()}") }
        return backend.users().last().id.also { if (active) backend.activateSubscription(it, Instant.now().plus(Duration.ofDays(30))) }
    }

    /**
     * Waits until a node with this description is present and enabled; the servers button stays
     * disabled without an active subscription.
     */
    private fun waitEnabled(desc: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasContentDescription(desc) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openServers() {
        waitEnabled("Серверы")
        compose.onNodeWithContentDescription("Серверы").performClick()
        waitForText("Германия")
    }

    private fun gone(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Home with its first load failed. onEnter may retry a load that failed before it ran: that fails too. */
    private fun launchStuck(): ActivityScenario<MainActivity> {
        // Queues two 500s, one for the subscription path and one for whichever path comes next
        // (null), so a retry the screen makes by itself also fails.
        backend.failNext("/me/subscription", 500, "Сбой базы")
        backend.failNext(null, 500, "Сбой базы")
        return launch().also {
            waitForText("Не удалось загрузить подписку. Нажмите, чтобы повторить")
            // A profile call here consumes the second failure if it is still queued, so later
            // calls succeed; its error is discarded.
            runBlocking { runCatching { container.api.profile() } } // uses up the spare failure if it is left
        }
    }

    @Test
    fun subscriptionAfterSilentRefreshRetryAndLogout() {
        val id = newUser()
        // A token issued two days ago must be replaced, as the check after this launch shows.
        val oldToken = backend.token(id, Instant.now().minus(Duration.ofDays(2)))
        container.tokenStore.jwt = oldToken
        launch().use {
            waitForText("Нет активной подписки")
            compose.onNodeWithContentDescription("Серверы").assertIsNotEnabled()
        }
        val jwt = container.tokenStore.jwt!!
        // The stored token changed and was issued within the last minute, which shows a silent
        // refresh took place.
        assertTrue(jwt != oldToken && Jwt.issuedAt(jwt)!! > Instant.now().epochSecond - 60)
        launchStuck().use {
            compose.onNodeWithText("Не удалось загрузить статус подписки: HTTP 500: Сбой базы").assertExists()
            compose.onNodeWithText("Ок").performClick()
            compose.onNodeWithText("Не удалось загрузить подписку. Нажмите, чтобы повторить").performClick()
            waitForText("Нет активной подписки")
        }
        // Tokens for an id with no account, one fresh and one old, both lead back to login and
        // clear the stored token.
        for (unknown in listOf(backend.token(99_999), backend.token(99_999, Instant.now().minus(Duration.ofDays(2))))) {
            container.tokenStore.jwt = unknown
            launch().use {
                waitForText("Войти через Telegram")
                assertNull(container.tokenStore.jwt)
            }
        }
    }

    @Test
    fun logoutWhileNobodyCollectsStillReachesTheScreen() {
        container.tokenStore.jwt = backend.token(99_999)
        // The unknown user makes the view model log out by itself, without any screen attached.
        val home = HomeViewModel(container)
        // No screen collects meanwhile, as during a rotation; the next collector gets the signal.
        idleUntil { container.tokenStore.jwt == null }
        assertNull(container.tokenStore.jwt)
        assertNotNull(runBlocking { withTimeoutOrNull(1_000) { home.loggedOut.first() } })
    }

    @Test
    fun serverListForbiddenAndRefresh() {
        newUser(active = true)
        launch().use {
            openServers()
            listOf("🇳🇱", "Нидерланды", "Amsterdam, NL", "🇩🇪", "Frankfurt, DE", "Финляндия", "Проблемы")
                .forEach { compose.onNodeWithText(it).assertExists() }
            // One 403 on the server list shows the no-subscription message; the next refresh
            // succeeds and clears it.
            backend.failNext("/vpn/servers", 403, "Подписка истекла")
            compose.onNodeWithContentDescription("Обновить список серверов").performClick()
            waitForText("Нет активной подписки: HTTP 403: Подписка истекла")
            compose.onNodeWithContentDescription("Обновить список серверов").performClick()
            // Waits until the error is gone and the refresh button is back, so the list has
            // reloaded before it is checked.
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("Нет активной подписки:", substring = true).fetchSemanticsNodes().isEmpty() &&
                    compose.onAllNodesWithContentDescription("Обновить список серверов").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Германия").assertExists()
        }
    }

    @Test
    fun rowSavesChoiceAndTurnsAutoOff() {
        newUser(active = true)
        // Auto mode starts on, so the test can show that tapping a row turns it off.
        container.settingsStore.autoServer = true
        launch().use {
            openServers()
            compose.onNodeWithText("Германия").performClick()
            gone("Выберите сервер для подключения.")
            compose.onNodeWithText("Германия").assertIsDisplayed()
        }
        with(container.settingsStore) {
            assertEquals("Германия", selectedServerName)
            assertTrue(selectedServerUri!!.contains("@de1.vpn.example:443"))
            assertFalse(autoServer)
        }
    }

    @Test
    fun autoModeSavesRecommended() {
        newUser(active = true)
        // A different saved name shows that auto mode replaces it with the recommended server.
        container.settingsStore.selectedServerName = "Германия"
        launch().use {
            openServers()
            compose.onNodeWithText("Автоматически — лучший сервер").performClick()
            gone("Выберите сервер для подключения.")
            compose.onNodeWithText("Нидерланды").assertIsDisplayed()
        }
        with(container.settingsStore) {
            assertEquals("Нидерланды", selectedServerName)
            assertTrue(selectedServerUri!!.contains("@nl1.vpn.example:443"))
            assertTrue(autoServer)
        }
    }

    @Test
    fun routingSavedAndReadAfterRestart() {
        newUser()
        launch().use {
            waitForText("Нет активной подписки")
            compose.onNodeWithContentDescription("Маршрутизация").performClick()
            waitForText("Выберите, какой трафик направлять через VPN.")
            compose.onNodeWithText("Полный").assertExists()
            compose.onNodeWithText("🇷🇺").performClick()
            compose.onNodeWithText("Российские сайты", substring = true).assertExists()
            compose.onNodeWithText("Выборочный").performClick()
            compose.onNodeWithText("Выбрать все").performClick()
            compose.onNodeWithText("Снять все").assertExists()
            // Select all followed by unticking Telegram means the saved set is every catalog id
            // except telegram.
            compose.onNodeWithText("Telegram").performScrollTo().performClick()
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            gone("Сервисы через VPN")
        }
        val expected = RoutingSettings(RoutingMode.SELECTIVE, ServiceCatalog.all.map { it.id }.toSet() - "telegram")
        // Dropping the singleton makes the next container read settings from storage rather than
        // from memory.
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(expected, container.settingsStore.routing)
        launch().use {
            waitForText("Нет активной подписки")
            compose.onNodeWithContentDescription("Маршрутизация").performClick()
            waitForText("Сервисы через VPN")
            // Not all services are selected, so after the restart the screen offers Select all
            // again.
            compose.onNodeWithText("Выбрать все").assertExists()
        }
    }

    @Test
    fun resumeReloadsStuckHome() {
        newUser()
        launchStuck().use {
            // Going down to CREATED and back to RESUMED must reload the failed home without any
            // tap.
            it.moveToState(Lifecycle.State.CREATED)
            it.moveToState(Lifecycle.State.RESUMED)
            waitForText("Нет активной подписки")
            compose.onNodeWithText("Не удалось загрузить подписку", substring = true).assertDoesNotExist()
        }
    }
}
