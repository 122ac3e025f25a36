/*
 * Rule checks behind the home screen, run under Robolectric for SharedPreferences. They cover
 * AutoMode's choice and saving of a server, VlessParser's error codes and defaults, and
 * ServiceCatalog's merge of services into routing rules. They also cover the SettingsStore routing
 * round trip and AuthSession's decision to refresh a token. Small helpers build ServerInfo values
 * and tokens, and hand-made holder and refresher classes record what AuthSession writes.
 */
package com.zenronix.connectapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenronix.connectapp.data.api.ApiException
import com.zenronix.connectapp.data.auth.AuthSession
import com.zenronix.connectapp.data.auth.AuthSession.Outcome
import com.zenronix.connectapp.data.auth.TokenHolder
import com.zenronix.connectapp.data.auth.TokenRefresher
import com.zenronix.connectapp.data.storage.SettingsStore
import com.zenronix.connectapp.domain.*
import com.zenronix.connectapp.ui.home.AutoMode
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeRulesTest {
    private val ok = "vless://u-1@h.example:443?security=reality&pbk=KEY&sni=s.example"
    /**
     * Only the id, the name S<id>, the link and the recommended flag vary between servers.
     */
    private fun server(id: Int, uri: String = ok, rec: Boolean? = null) = ServerInfo(id, "S$id", null, null, null, "h", 443, uri, recommended = rec)

    @Test
    fun autoMode() {
        // The server flagged true is picked. In the next case nothing is true, and the unflagged
        // server wins over the one set false.
        assertEquals(2, AutoMode.pickRecommended(listOf(server(1, rec = false), server(2, rec = true), server(3)))?.id)
        assertEquals(1, AutoMode.pickRecommended(listOf(server(1), server(2, rec = false)))?.id)
        assertNull(AutoMode.pickRecommended(emptyList()))

        val settings = SettingsStore(ApplicationProvider.getApplicationContext())
        assertEquals(AutoMode.ApplyResult.Saved(server(1)), AutoMode.apply(settings, server(1)))
        assertEquals(ok to "S1", settings.selectedServerUri to settings.selectedServerName)
        // With security=tls the link fails to parse. apply reports ParseFailed naming that value
        // and leaves the earlier saved choice untouched.
        val failed = AutoMode.apply(settings, server(2, ok.replace("reality", "tls")))
        assertTrue(failed is AutoMode.ApplyResult.ParseFailed && failed.message.contains("tls"))
        assertEquals(ok to "S1", settings.selectedServerUri to settings.selectedServerName)

        val atRest = listOf(VpnStatus.Disconnected, VpnStatus.Failed(VpnFailure.entries.first()))
        val busy = listOf(VpnStatus.Connecting, VpnStatus.Connected, VpnStatus.Disconnecting)
        // A recommendation may be reapplied only while the tunnel is at rest (disconnected or
        // failed), never while it is changing or up.
        assertTrue(atRest.all(AutoMode::canReapplyRecommendation))
        assertTrue(busy.none(AutoMode::canReapplyRecommendation))
    }

    @Test
    fun vlessParserRejects() {
        val q = "?security=reality&pbk=KEY&sni=s.example"
        mapOf(
            "vmess://u@h:443$q" to "scheme",
            "vless://h:443$q" to "no_uuid",
            "vless://@h:443$q" to "no_uuid",
            "vless://u@h$q" to "bad_port",
            "vless://u@h:0$q" to "bad_port",
            "vless://u@h:65536$q" to "bad_port",
            "vless://u@h:x$q" to "bad_port",
            "vless://u@ :443$q" to "no_host",
            "vless://u@h:443?pbk=KEY&sni=s" to "security",
            "vless://u@h:443?security=tls&pbk=KEY&sni=s" to "security",
            "vless://u@h:443?security=reality&sni=s" to "no_pbk",
            "vless://u@h:443?security=reality&pbk=KEY&sni=" to "no_sni",
            "vless://u@h:443$q&type=ws" to "transport",
        ).forEach { (uri, code) ->
            val e = runCatching { VlessParser.parse(uri) }.exceptionOrNull()
            // A parse that succeeds, or that throws any other exception, gives a null code and
            // fails with the URI as the message.
            assertEquals(uri, code, (e as? VlessParseException)?.code)
        }
    }

    @Test
    fun vlessParserAcceptsWithDefaults() {
        // Empty type and fp become tcp and chrome, a missing sid and flow become empty, and outer
        // spaces are ignored. The last field, which the fragment sets below, falls back to the
        // host.
        assertEquals(
            VlessConfig("u-1", "h.example", 443, "s.example", "KEY", "", "chrome", "", "tcp", "h.example"),
            VlessParser.parse(" $ok&type=&fp= "),
        )
        val c = VlessParser.parse("$ok&sid=ab&fp=firefox&flow=xtls-rprx-vision#NL%20Amsterdam")
        // The fragment is URL-decoded into the label, so %20 becomes a space.
        assertEquals(listOf("ab", "firefox", "xtls-rprx-vision", "NL Amsterdam"), listOf(c.shortId, c.fingerprint, c.flow, c.label))
    }

    @Test
    fun serviceCatalogRules() {
        // Unknown ids add nothing, and the merged lists come out sorted.
        val r = ServiceCatalog.rulesFor(setOf("telegram", "pokerok", "nope", "google", "snapchat"))
        assertEquals(listOf("google", "google-gemini", "telegram", "youtube"), r.geositeCategories)
        assertEquals(listOf("telegram"), r.geoipCategories)
        val domains = ServiceCatalog.byId("snapchat")!!.domains + ServiceCatalog.byId("pokerok")!!.domains
        assertEquals(domains.sorted(), r.domains)
        assertEquals(SelectedRules(emptyList(), emptyList()), ServiceCatalog.rulesFor(setOf("nope")))
    }

    @Test
    fun settingsStoreRoutingRoundTrip() {
        val context: Context = ApplicationProvider.getApplicationContext()
        for (mode in RoutingMode.entries) {
            SettingsStore(context).routing = RoutingSettings(mode, setOf("ai", "discord"))
            assertEquals(RoutingSettings(mode, setOf("ai", "discord")), SettingsStore(context).routing)
        }
        // The loop ends on SELECTIVE, which is stored as lower-case text; an unknown stored value
        // reads back as FULL.
        val prefs = context.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)
        assertEquals("selective", prefs.getString("routing_mode", null))
        prefs.edit().putString("routing_mode", "gone").commit()
        assertEquals(RoutingMode.FULL, SettingsStore(context).routing.mode)
    }

    private class Tokens(override var jwt: String?) : TokenHolder
    private class Refresher(val result: () -> String) : TokenRefresher {
        var calls = 0
        /**
         * calls grows only when result returns, so a refresher that throws leaves it at 0.
         */
        override suspend fun refreshToken() = result().also { calls++ }
    }

    /**
     * The token's middle part is unpadded base64url JSON holding only iat, set ageSeconds in the
     * past; the outer parts are fixed text.
     */
    private fun jwt(ageSeconds: Long) = "h." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"iat":${System.currentTimeMillis() / 1000 - ageSeconds}}""".toByteArray()) + ".s"

    @Test
    fun authSession() {
        // Sixty seconds past the refresh age makes a token due, while the fresh token below is 60
        // s short of it.
        val due = AuthSession.REFRESH_AFTER_SECONDS + 60
        fun run(token: String?, result: () -> String) =
            Tokens(token).let { t -> Refresher(result).let { r -> Triple(runBlocking { AuthSession(t, r).refreshIfDue() }, t.jwt, r.calls) } }

        val fresh = jwt(AuthSession.REFRESH_AFTER_SECONDS - 60)
        assertEquals(Triple(Outcome.NotDue, fresh, 0), run(fresh) { "new" })
        // A token whose issue time cannot be read is never treated as due.
        assertEquals(Triple(Outcome.NotDue, "opaque", 0), run("opaque") { "new" })
        assertEquals(Outcome.Refreshed to "new", run(jwt(due)) { "new" }.let { it.first to it.second })
        val old = jwt(due)
        // A 401 from the refresher, or having no token at all, gives Expired. Any other failure
        // gives Failed with its message and keeps the old token.
        assertEquals(Outcome.Expired, run(old) { throw ApiException(401, "HTTP 401") }.first)
        assertEquals(Outcome.Expired, run(null) { "new" }.first)
        assertEquals(Triple(Outcome.Failed("HTTP 500"), old, 0), run(old) { throw ApiException(500, "HTTP 500") })
    }
}
