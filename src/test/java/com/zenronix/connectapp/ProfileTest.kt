/*
 * End-to-end tests of the profile sheet opened from home. They cover account rows for a Telegram
 * user and a service user, the push switch following the server, and deletion with its owner block
 * and error cases. They also cover logout followed by another sign-in on the same activity. Users
 * are created through the API, while organisation, subscription and failures are set on the shared
 * backend.
 */
package com.zenronix.connectapp

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    /** Signs in a new Telegram user straight through the API; returns its id. */
    private fun telegramUser(picture: Boolean = false): Int {
        // nanoTime gives every call a new subject, and so a fresh Telegram user.
        val sub = "tg${System.nanoTime()}"
        val claims = buildJsonObject { put("sub", sub); if (picture) put("picture", "https://t.me/i/$sub.jpg") }
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())
        // The token has three dot-separated parts, with the claims as unpadded base64url in the
        // middle.
        container.tokenStore.jwt = runBlocking { container.api.loginWithTelegram("e30.$payload.sig") }
        return backend.userByIdentity("telegram", sub)!!.id
    }

    private fun until(done: () -> Boolean) = compose.waitUntil(15_000, done)

    private fun openProfile() {
        compose.onNodeWithContentDescription("Профиль и настройки аккаунта").performClick()
        waitForText("Подписка")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun clickInDialog(text: String) =
        compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()

    /** A label and its value on one line of the sheet. */
    private fun row(label: String, value: String) {
        // Collects the vertical centre, in window coordinates, of every node showing the text.
        fun ys(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().map { it.boundsInWindow.center.y }
        val labels = ys(label)
        // Some value node must lie within 2 px of some label node vertically, that is, on the same
        // line.
        assertTrue("$label: $value", ys(value).any { y -> labels.any { abs(it - y) < 2 } })
    }

    @Test
    fun profileShowsAccount() {
        val id = telegramUser(picture = true)
        val expiry = Instant.now().plus(Duration.ofDays(5).plusHours(1))
        backend.activateSubscription(id, expiry)
        backend.setOrg(id, "Ромашка", "member")
        launch().use {
            openProfile()
            waitForText("Ромашка")
            row("Имя", "Без имени")
            row("Подписка", "Активна")
            row("Осталось", "5 дней")
            // The expiry is shown in the device zone using this pattern.
            row("Действует до", DateTimeFormatter.ofPattern("dd-MM-yyyy, HH-mm").withZone(ZoneId.systemDefault()).format(expiry))
            row("Роль", "участник")
            row("Telegram", "—")
            until { compose.onAllNodesWithContentDescription("Фото профиля, подписка активна").fetchSemanticsNodes().isNotEmpty() }
        }
        signedIn()
        launch().use {
            openProfile()
            waitForText("demo@connect.example")
            row("E-mail", "demo@connect.example")
            row("Имя", "Demo Service")
            row("Подписка", "Неактивна")
            row("Service", "Demo Service")
            // The service user has no organisation and no picture, so neither the row nor the
            // photo appears.
            compose.onNodeWithText("Организация").assertDoesNotExist()
            compose.onNodeWithContentDescription("Фото профиля", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun pushSwitchFollowsServer() {
        val id = telegramUser()
        launch().use {
            openProfile()
            val switch = compose.onNode(isToggleable())
            // A new user starts with push on.
            switch.performScrollTo().assertIsOn()
            backend.failNext("/me/notifications", 500, "Сбой настроек")
            switch.performClick()
            waitForText("Сбой настроек", substring = true)
            // After a failed save the switch stays on, because it shows only the state the server
            // has confirmed.
            switch.assertIsOn()
            clickInDialog("Ок")
            switch.performClick()
            until { runCatching { switch.assertIsOff() }.isSuccess }
            // The second toggle succeeds, and the server now holds push off.
            assertFalse(backend.user(id)!!.channelPush)
        }
    }

    @Test
    fun deleteAccount() {
        val id = telegramUser()
        backend.setOrg(id, "Ромашка", "owner")
        launch().use {
            openProfile()
            waitForText("владелец")
            click("Удалить аккаунт")
            // An owner sees an explanation naming the organisation instead of the delete
            // confirmation.
            waitForText("Удаление недоступно")
            compose.onNodeWithText("«Ромашка»", substring = true).assertExists()
            compose.onNodeWithText("Удалить аккаунт?").assertDoesNotExist()
            clickInDialog("Понятно")

            // The role changes only on the server, so the sheet is closed and reopened to load it.
            backend.setOrg(id, "Ромашка", "member")
            click("Закрыть")
            openProfile()
            waitForText("участник")
            backend.failNext("/users/me", 500, "Сервер занят")
            click("Удалить аккаунт")
            clickInDialog("Удалить")
            waitForText("HTTP 500: Сервер занят")
            clickInDialog("Ок")
            compose.onNodeWithText("Аккаунт").assertExists()
            // A 500 keeps the user signed in and the account in place.
            assertNotNull(container.tokenStore.jwt)
            assertFalse(backend.user(id)!!.deleted)

            backend.failNext("/users/me", 401, "Сессия истекла")
            click("Удалить аккаунт")
            clickInDialog("Удалить")
            // A 401 on delete logs the user out even though nothing was deleted.
            waitForText("Войти через Telegram")
            assertNull(container.tokenStore.jwt)
            assertFalse(backend.user(id)!!.deleted)
        }
    }

    @Test
    fun logoutThenAnotherAccountSeesOnlyItsOwn() {
        backend.setOrg(telegramUser(picture = true), "Бета-Лаб", "owner")
        container.settingsStore.selectedServerUri = "vless://x@de1.vpn.example:443"
        container.settingsStore.selectedServerName = "Германия"
        val app = shadowOf(context as Application)
        launch().use {
            openProfile()
            waitForText("Бета-Лаб")
            until { compose.onAllNodesWithContentDescription("Фото профиля").fetchSemanticsNodes().isNotEmpty() }
            click("Выйти")
            waitForText("Выйти из аккаунта?")
            compose.onNodeWithText("Удалить аккаунт?").assertDoesNotExist()
            // Clears earlier service starts, so the next one read is the one sent by logout.
            app.clearStartedServices()
            clickInDialog("Выйти")
            waitForText("Войти через Telegram")
            assertNull(container.tokenStore.jwt)
            // Logout also clears the saved server choice and sends the STOP action to a service.
            assertNull(container.settingsStore.selectedServerUri)
            assertNull(container.settingsStore.selectedServerName)
            assertEquals("com.zenronix.connectapp.STOP", app.nextStartedService?.action)

            // The next account signs in on the same activity.
            repeat(10) { compose.onNodeWithContentDescription("Глобус").performClick() }
            compose.onNodeWithText("Email").performTextInput("demo@connect.example")
            compose.onNodeWithText("Пароль").performTextInput("demo-pass-2024")
            compose.onNodeWithText("Войти").performClick()
            openProfile()
            waitForText("demo@connect.example")
            // The new account must not see the previous user's organisation or photo.
            compose.onNodeWithText("Бета-Лаб").assertDoesNotExist()
            compose.onNodeWithContentDescription("Фото профиля", substring = true).assertDoesNotExist()
            click("Удалить аккаунт")
            waitForText("Удалить аккаунт?")
            clickInDialog("Удалить")
            waitForText("Войти через Telegram")
            assertNull(container.tokenStore.jwt)
            assertTrue(backend.userByIdentity("service", "demo@connect.example")!!.deleted)
        }
    }
}
