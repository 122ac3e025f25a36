/*
 * Checks sign-in rules without the backend. It covers which redirects count as Telegram ones, the
 * PKCE verifier and challenge, service e-mail validation, and how the Apple and Yandex flows read
 * their redirects. The OAuth test starts each flow, takes the launched page URL from the shadow
 * application, and feeds crafted redirect URIs to handleRedirect.
 */
package com.zenronix.connectapp

import android.app.Activity
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenronix.connectapp.data.auth.*
import com.zenronix.connectapp.ui.login.ServiceLogin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    @Test
    fun telegramRedirectRules() {
        // Only https on connect-login.example with path /tglogin passes; changing the scheme, host
        // or path, or giving a null path, is rejected.
        assertTrue(isTelegramRedirect("https", "connect-login.example", "/tglogin"))
        assertFalse(isTelegramRedirect("http", "connect-login.example", "/tglogin"))
        assertFalse(isTelegramRedirect("https", "evil.example", "/tglogin"))
        assertFalse(isTelegramRedirect("https", "connect-login.example", "/apple"))
        assertFalse(isTelegramRedirect("https", "connect-login.example", null))
        assertSame(TelegramErrorDecision.ShowGenericError, telegramErrorDecision(true))
        assertSame(TelegramErrorDecision.Ignore, telegramErrorDecision(false))
    }

    @Test
    fun pkce() {
        val v = newCodeVerifier()
        // The verifier is 43 characters drawn only from letters, digits, underscore and hyphen,
        // and two calls differ.
        assertTrue(v, v.matches(Regex("[A-Za-z0-9_-]{43}")))
        assertNotEquals(v, newCodeVerifier())
        // A fixed verifier must yield exactly this challenge, which pins both the hash and its
        // encoding.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", codeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
    }

    @Test
    fun serviceEmail() {
        // Surrounding spaces do not fail the check. Each bad case lacks a local part or a dotted
        // domain, or has an extra @ or an inner space.
        assertTrue(ServiceLogin.isEmailValid(" a.b@c.de "))
        for (bad in listOf("", "@c.de", "a@", "a@c", "a@.de", "a@c.", "a@@c.de", "a@b@c.de", "a b@c.de"))
            assertFalse(bad, ServiceLogin.isEmailValid(bad))
        assertFalse(ServiceLogin.canSubmit("a@c.de", ""))
    }

    @Test
    fun oauthRedirects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val apple = AppleAuth(activity)
        val yandex = YandexAuth(activity)
        val flows = listOf(
            Triple("apple", { apple.start(activity) }, { u: Uri -> apple.handleRedirect(u).let { it.code to it.codeVerifier } }),
            Triple("yandex", { yandex.start(activity) }, { u: Uri -> yandex.handleRedirect(u).let { it.code to it.codeVerifier } }),
        )
        for ((name, begin, parse) in flows) {
            val start = { begin(); app.nextStartedActivity.data!! }
            val handle = { uri: String -> parse(Uri.parse(uri)) }
            fun fails(uri: String, msg: String) =
                assertEquals(uri, msg, assertThrows(SocialAuthException::class.java) { handle(uri) }.message)
            val base = "https://connect-login.example/$name"
            var page = start()
            val state = page.getQueryParameter("state")
            fails("$base?code=x&state=wrong", "Сессия входа истекла, попробуйте ещё раз")
            // The right state now fails too, because the wrong attempt already used up the pending
            // session; that is why each later case calls start again.
            fails("$base?code=x&state=$state", "Сессия входа истекла, попробуйте ещё раз")
            page = start()
            // A matching state with no code gives its own error, distinct from the stale-session
            // one.
            fails("$base?state=${page.getQueryParameter("state")}", "Провайдер не вернул код авторизации")
            start()
            fails("$base?error=server_error", "Вход не выполнен: server_error")
            // Each provider has its own cancel code; the other provider's code is treated as an
            // ordinary error, not as a cancel.
            val cancel = if (name == "apple") "user_cancelled_authorize" else "access_denied"
            val other = if (name == "apple") "access_denied" else "user_cancelled_authorize"
            start()
            assertThrows(SocialAuthCancelled::class.java) { handle("$base?error=$cancel") }
            start()
            fails("$base?error=$other", "Вход не выполнен: $other")
            page = start()
            val (code, verifier) = handle("$base?code=abc&state=${page.getQueryParameter("state")}")
            assertEquals("abc", code)
            // The verifier returned with the code must hash to the code_challenge sent in the page
            // URL.
            assertEquals(page.getQueryParameter("code_challenge"), codeChallenge(verifier))
        }
        assertTrue(apple.isRedirect(Uri.parse("https://connect-login.example/apple?code=1")))
        assertFalse(apple.isRedirect(Uri.parse("https://connect-login.example/yandex")))
        // isRedirect compares the whole path, so a longer path fails, and it also requires https.
        assertFalse(yandex.isRedirect(Uri.parse("https://connect-login.example/yandexx")))
        assertFalse(yandex.isRedirect(Uri.parse("http://connect-login.example/yandex")))
    }
}
