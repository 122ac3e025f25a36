/*
 * Drives MainActivity's sign-in screen under Robolectric for each provider. A test taps a provider
 * button, takes the ACTION_VIEW intent the app fired to open the provider page, and then delivers
 * a deep-link redirect through newIntent, the way a browser would return. The page URI must be
 * read with opened() before redirecting, because the state and code challenge that the redirect
 * has to match come from that page. Success means the screen shows home and the stored JWT's sub
 * is the backend user for the expected identity. Idle means the Telegram button is enabled again
 * and no error text is shown.
 */
package com.zenronix.connectapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import com.zenronix.connectapp.data.auth.codeChallenge
import com.zenronix.connectapp.ui.login.LoginViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.MessageDigest
import java.util.Base64

class SignInTest : AppTest() {
    private val tg = "Войти через Telegram"
    /**
     * setup() takes the activity through create, start and resume, so the Compose screen is live
     * when the test starts tapping.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * nextStartedActivity removes the recorded intent, so each call yields the next page the app
     * opened. If the app opened nothing, the call fails rather than returning a stale page.
     */
    private fun opened(): Uri = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        .also { assertEquals(Intent.ACTION_VIEW, it.action) }.data!!
    private fun ActivityController<MainActivity>.redirect(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest routes this browsable link to MainActivity, so a URI the intent
        // filter does not cover fails here instead of being delivered by hand.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        // newIntent delivers the link to the already running activity; waitForIdle lets the screen
        // handle it before the next assertion.
        newIntent(intent); compose.waitForIdle()
    }
    /**
     * URL-safe base64 without padding, the encoding JWT segments use.
     */
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
    /**
     * A byte formatted with %02x is printed as its unsigned value, so each of the 32 digest bytes
     * becomes two lowercase hex characters, 64 characters in all.
     */
    private fun hex(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Home shows and the stored token is the token of [provider]'s user [id]. */
    private fun assertHomeAs(provider: String, id: String) {
        // Only the home screen shows this button, so finding it means sign-in went through.
        waitForText("Подключиться")
        val user = backend.userByIdentity(provider, id)!!
        // Decodes the middle segment, the payload, of the stored header.payload.signature token;
        // the signature is not looked at.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(container.tokenStore.jwt!!.split('.')[1])))
        assertEquals(user.id.toString(), claims.getString("sub"))
    }

    private fun assertIdle() {
        compose.onNodeWithText(tg).assertIsEnabled()
        assertTrue(compose.onAllNodesWithText("Ошибка").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun telegram() {
        val c = start()
        // A redirect that arrives before any sign-in was started must be ignored: the screen stays
        // idle and shows no error.
        c.redirect("https://connect-login.example/tglogin?error=access_denied")
        assertIdle()
        click(tg)
        compose.onNodeWithText("Подключаемся…").assertExists()
        val page = opened()
        assertEquals("oauth.telegram.org", page.host)
        // The verifier is kept in SharedPreferences so it still exists when the redirect comes
        // back. The challenge on the page must be derived from this exact value.
        val verifier = context.getSharedPreferences("connect_auth", 0).getString("telegram.code_verifier", null)!!
        assertEquals(codeChallenge(verifier), page.getQueryParameter("code_challenge"))
        // The same error redirect now arrives during a pending attempt, so this time it shows the
        // failure dialog, unlike the one at the start of the test.
        c.redirect("https://connect-login.example/tglogin?error=access_denied")
        compose.onNodeWithText("Вход не выполнен, попробуйте снова.").assertExists()
        click("Ок")
        click(tg)
        // The second attempt has to open the page again; opened() also takes that intent out of
        // the queue.
        opened()
        // nanoTime makes the sub unique, so each run signs in a new Telegram user.
        val sub = "tg-" + System.nanoTime()
        // Three base64url segments joined by dots. The payload's name holds a first and last name,
        // which the backend is expected to store separately, as the last assertion checks.
        val token = b64("""{"alg":"none"}""") + "." + b64("""{"sub":"$sub","name":"Иван Петров"}""") + ".sig"
        c.redirect("https://connect-login.example/tglogin?id_token=$token")
        assertHomeAs("telegram", sub)
        assertEquals("Иван" to "Петров", backend.userByIdentity("telegram", sub)!!.let { it.firstName to it.lastName })
    }

    /**
     * Shared code-flow check for Apple and Yandex. A 32-byte SHA-256 challenge in unpadded
     * base64url is ceil(256/6) = 43 characters. A cancel redirect that echoes the state must leave
     * the screen idle with no dialog. The later code redirect must then sign in the identity that
     * the backend derives from the code.
     */
    private fun oauth(button: String, host: String, path: String, cancel: String, provider: String) {
        val c = start()
        click(button)
        var page = opened()
        assertEquals(host, page.host)
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        assertEquals(43, page.getQueryParameter("code_challenge")!!.length)
        assertEquals("https://connect-login.example$path", page.getQueryParameter("redirect_uri"))
        // The state is copied from the opened page so the redirect matches the pending attempt.
        c.redirect("https://connect-login.example$path?error=$cancel&state=${page.getQueryParameter("state")}")
        assertIdle()
        click(button)
        page = opened()
        val code = "c" + System.nanoTime()
        c.redirect("https://connect-login.example$path?code=$code&state=${page.getQueryParameter("state")}")
        // The expected provider id is the first 16 hex characters of SHA-256(code). For example,
        // code "c123" becomes a 64-character digest, of which take(16) keeps the leading 16.
        assertHomeAs(provider, hex(code).take(16))
    }

    @Test
    fun apple() = oauth("Войти через Apple", "appleid.apple.com", "/apple", "user_cancelled_authorize", "apple")

    @Test
    fun yandex() = oauth("Войти с Яндекс ID", "oauth.yandex.ru", "/yandex", "access_denied", "yandex")

    @Test
    fun googleWithoutPlayServices() {
        // Robolectric has no Play services, so the Google button can only end in the unavailable
        // dialog; after Ok the screen must be usable again.
        start()
        click("Войти через Google")
        waitForText("Google: сервисы Google Play недоступны на этом устройстве.")
        click("Ок")
        assertIdle()
    }

    @Test
    fun serviceAccount() {
        start()
        // The email form is used only after ten taps on the node described as the globe.
        repeat(10) { compose.onNodeWithContentDescription("Глобус").performClick() }
        val submit = compose.onNodeWithText("Войти")
        // Submit stays disabled while the fields are empty, and also with "demo@connect" plus a
        // password. The form therefore rejects an address whose domain has no dot, and enables
        // only after the full address is typed.
        submit.assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput("demo@connect")
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        submit.assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextReplacement("demo@connect.example")
        submit.assertIsEnabled().performClick()
        // A wrong password shows the error and stores no token.
        waitForText("Неверный e-mail или пароль", substring = true)
        click("Ок")
        assertNull(container.tokenStore.jwt)
        compose.onNodeWithText("Пароль").performTextReplacement("demo-pass-2024")
        submit.performClick()
        // Service accounts are keyed by email. The demo account has no subscription, so home shows
        // the no-subscription text.
        assertHomeAs("service", "demo@connect.example")
        waitForText("Нет активной подписки")
    }

    @Test
    fun backFromProviderStopsSpinner() {
        val c = start()
        click("Войти через Apple")
        compose.onNodeWithText("Подключаемся…").assertExists()
        // Leaving for the provider page and coming back without any redirect must still clear the
        // spinner.
        c.pause().stop().restart().resume()
        compose.waitForIdle()
        assertIdle()
    }

    @Test
    fun signInFinishedWhileNobodyCollectsStillReachesTheScreen() {
        val login = LoginViewModel(container)
        login.serviceLogin("demo@connect.example", "demo-pass-2024")
        // No screen collects meanwhile, as during a rotation; the next collector gets the signal.
        idleUntil { !login.state.value.loading }
        assertNotNull(container.tokenStore.jwt)
        // The view model is used with no UI at all. withTimeoutOrNull returns null if nothing is
        // emitted within 1000 ms, which fails the assertion, so the authorized signal has to reach
        // a collector that subscribes after sign-in already finished.
        assertNotNull(runBlocking { withTimeoutOrNull(1_000) { login.authorized.first() } })
    }
}
