/*
 * Checks that a launch with no stored token opens the login screen, and that once signedIn stores
 * a token a new launch opens home in its no-subscription state.
 */
package com.zenronix.connectapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun showsLoginWithoutTokenAndHomeWithOne() {
        launch().use {
            compose.onNodeWithText("Войти через Telegram").assertIsDisplayed()
        }
        signedIn()
        launch().use {
            waitForText("Нет активной подписки")
            compose.onNodeWithText("Подключиться").assertIsDisplayed()
        }
    }
}
