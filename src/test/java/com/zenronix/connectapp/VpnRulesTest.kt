/*
 * Tests the VPN layer without the UI: the JSON that SingBoxConfigBuilder produces for each routing
 * mode, how RuleSets extracts bundled .srs assets, how ConnectVpnService orders a stop that
 * arrives mid-start, and which default interface DefaultNetworkMonitor reports to libbox.
 * VpnStateStore and ShadowVpnServiceBuilder.lastEstablished are shared globals, so @Before resets
 * them for every test. Config fragments are compared as serialized org.json strings, so the key
 * order and list order the builder emits are part of what is checked.
 */
package com.zenronix.connectapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenronix.connectapp.data.vpn.ConnectVpnService
import com.zenronix.connectapp.data.vpn.DefaultNetworkMonitor
import com.zenronix.connectapp.data.vpn.RuleSets
import com.zenronix.connectapp.data.vpn.VpnController
import com.zenronix.connectapp.data.vpn.VpnStateStore
import com.zenronix.connectapp.domain.RoutingMode.FULL
import com.zenronix.connectapp.domain.RoutingMode.RU_DIRECT
import com.zenronix.connectapp.domain.RoutingMode.SELECTIVE
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.ServiceCatalog
import com.zenronix.connectapp.domain.SingBoxConfigBuilder
import com.zenronix.connectapp.domain.VlessConfig
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.stubs.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class VpnRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both flow and short id are set, so the tests can see them emitted, and omitted after a copy
     * with empty strings.
     */
    private val vless = VlessConfig("u-1", "h.example", 8443, "sni.example", "pk", "ab12", flow = "xtls-rprx-vision")

    @Before
    fun reset() {
        VpnStateStore.update(VpnStatus.Disconnected)
        ShadowVpnServiceBuilder.lastEstablished = null
    }

    /**
     * Each required tag maps to a path under /r, so the JSON can be built without any file
     * existing. Only the bundling test uses extracted files.
     */
    private fun build(routing: RoutingSettings, config: VlessConfig = vless) = JSONObject(
        SingBoxConfigBuilder.build(config, routing, "/c.db", SingBoxConfigBuilder.requiredRuleSets(routing).associateWith { "/r/$it" }),
    )

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    /** The rules after the four that every mode starts with. */
    private fun modeRules(c: JSONObject) = c.getJSONObject("route").getJSONArray("rules").objects().drop(4).joinToString()

    @Test
    fun configFollowsRoutingMode() {
        val full = build(RoutingSettings(FULL))
        val proxy = full.getJSONArray("outbounds").getJSONObject(0)
        // The proxy is always the first outbound, and its server hostname is resolved with
        // dns-local.
        assertEquals(listOf("vless", "h.example", 8443, "u-1", "xtls-rprx-vision", "dns-local"),
            listOf("type", "server", "server_port", "uuid", "flow", "domain_resolver").map(proxy::get))
        val tls = proxy.getJSONObject("tls")
        assertEquals("sni.example", tls.getString("server_name"))
        assertEquals("""{"enabled":true,"public_key":"pk","short_id":"ab12"}""", tls.getJSONObject("reality").toString())
        // Empty shortId and flow drop the keys entirely rather than writing empty strings.
        val bare = build(RoutingSettings(FULL), vless.copy(shortId = "", flow = "")).getJSONArray("outbounds").getJSONObject(0)
        assertFalse(bare.has("flow") || bare.getJSONObject("tls").getJSONObject("reality").has("short_id"))
        val dns = full.getJSONObject("dns")
        assertEquals(listOf("dns-proxy", "dns-local"), dns.getJSONArray("servers").objects().map { it.getString("tag") })
        assertFalse(dns.has("rules"))
        // In FULL there are no DNS rules, so every name resolves through dns-proxy.
        assertEquals("dns-proxy", dns.getString("final"))
        val route = full.getJSONObject("route")
        assertFalse(route.has("rule_set"))
        // FULL declares no rule sets and adds nothing after the four common rules; all traffic
        // falls to the proxy final.
        assertEquals("", modeRules(full))
        assertEquals(listOf("proxy", "dns-proxy"), listOf(route["final"], route["default_domain_resolver"]))

        val ru = build(RoutingSettings(RU_DIRECT))
        // In RU_DIRECT, names in the Russian category resolve through dns-direct. The route sends
        // the same geosite set plus the RU geoip set direct, and everything else stays on the
        // proxy final.
        assertEquals("""[{"rule_set":["geosite-category-ru"],"server":"dns-direct"}]""", ru.getJSONObject("dns")["rules"].toString())
        assertEquals("dns-proxy", ru.getJSONObject("dns").getString("final"))
        assertEquals("""{"rule_set":["geosite-category-ru","geoip-ru"],"outbound":"direct"}""", modeRules(ru))
        assertEquals("proxy", ru.getJSONObject("route")["final"])

        // SELECTIVE inverts the defaults: the chosen services go through proxy and dns-proxy,
        // while the final outbound and resolver are direct. The three ids expand to four sorted
        // geosite tags. Snapchat contributes domain suffixes instead of a set.
        val sel = build(RoutingSettings(SELECTIVE, setOf("telegram", "google", "snapchat")))
        val selDns = sel.getJSONObject("dns")
        val geosite = """["geosite-google","geosite-google-gemini","geosite-telegram","geosite-youtube"]"""
        val domains = """["sc-cdn.net","snap-dev.net","snapchat.com","snapchatreports.com","snapkit.com"]"""
        assertEquals("""[{"rule_set":$geosite,"server":"dns-proxy"},{"domain_suffix":$domains,"server":"dns-proxy"}]""", selDns["rules"].toString())
        assertEquals("dns-direct", selDns.getString("final"))
        // modeRules joins with ", ", which gives this form. The geoip rule comes last and has no
        // DNS counterpart, since DNS rules here match names, not addresses.
        assertEquals("""{"rule_set":$geosite,"outbound":"proxy"}, {"domain_suffix":$domains,"outbound":"proxy"}, """ +
            """{"rule_set":["geoip-telegram"],"outbound":"proxy"}""", modeRules(sel))
        assertEquals(listOf("direct", "dns-direct"), sel.getJSONObject("route").let { listOf(it["final"], it["default_domain_resolver"]) })

        val none = build(RoutingSettings(SELECTIVE))
        // SELECTIVE with no services adds no DNS rules, no rule sets and no routing rules, so
        // everything goes direct and modeRules returns "".
        assertFalse(none.getJSONObject("dns").has("rules") || none.getJSONObject("route").has("rule_set"))
        assertEquals("" to "direct", modeRules(none) to none.getJSONObject("route")["final"])
    }

    @Test
    fun requiredRuleSetsAreBundledAndAreWhatBuildUses() {
        val ids = ServiceCatalog.all.map { it.id }
        val routings = listOf(RoutingSettings(FULL), RoutingSettings(RU_DIRECT), RoutingSettings(SELECTIVE, ids.toSet())) +
            ids.map { RoutingSettings(SELECTIVE, setOf(it)) }
        for (routing in routings) {
            val tags = SingBoxConfigBuilder.requiredRuleSets(routing)
            val config = JSONObject(SingBoxConfigBuilder.build(vless, routing, "/c.db", RuleSets.paths(context, tags)))
            // optJSONArray returns null when rule_set is absent, as in FULL; orEmpty turns that
            // into an empty list.
            val declared = config.getJSONObject("route").optJSONArray("rule_set")?.objects().orEmpty()
            // The routing's toString is the failure message, so a failing case names itself.
            assertEquals(routing.toString(), tags.toSet(), declared.map { it.getString("tag") }.toSet())
            declared.forEach { assertTrue(File(it.getString("path")).isFile) }
            val named = (config.getJSONObject("dns").optJSONArray("rules")?.objects().orEmpty() +
                config.getJSONObject("route").getJSONArray("rules").objects()).flatMap { it.optJSONArray("rule_set")?.strings().orEmpty() }
            assertTrue(routing.toString(), tags.containsAll(named))
        }
    }

    @Test
    fun ruleSetsRefuseUnknownTagsAndReextractOnStaleStamp() {
        // A single unknown tag fails the whole call, even though geoip-ru exists.
        assertThrows(IllegalStateException::class.java) { RuleSets.paths(context, listOf("geoip-ru", "geosite-nope")) }
        val asset = context.assets.open("rulesets/geoip-ru.srs").use { it.readBytes() }
        val file = File(RuleSets.paths(context, listOf("geoip-ru")).getValue("geoip-ru"))
        assertArrayEquals(asset, file.readBytes())
        // The file contents are not compared: a stamp of "0" alone triggers extraction again,
        // which overwrites "old" with the asset bytes.
        file.writeText("old")
        File(file.path + ".version").writeText("0")
        RuleSets.paths(context, listOf("geoip-ru"))
        assertArrayEquals(asset, file.readBytes())
        file.writeText("old")
        // A missing stamp file also triggers extraction again.
        File(file.path + ".version").delete()
        RuleSets.paths(context, listOf("geoip-ru"))
        assertArrayEquals(asset, file.readBytes())
    }

    @Test
    fun stopArrivingWhileStartingIsHonouredWhenStartReturns() {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent activity is needed.
        ShadowVpnService.setPrepareResult(null)
        val config = VpnController.buildConfig(context, "vless://u-1@h.example:443?security=reality&sni=s.example&pbk=pk", RoutingSettings(RU_DIRECT))
        val intent = Intent(context, ConnectVpnService::class.java)
        val controller = Robolectric.buildService(ConnectVpnService::class.java, intent.putExtra(ConnectVpnService.EXTRA_CONFIG, config)).create()
        val service = controller.get()
        // Reads private fields by reflection; a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        fun field(name: String) = ConnectVpnService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)
        // The start thread needs this lock to publish its service: the stop lands first.
        synchronized(field("lifecycleLock")!!) {
            // startCommand returns while the start thread is still blocked on the lock held here,
            // so the stop with start id 2 is handled first and can only mark the status
            // Disconnecting.
            controller.startCommand(0, 1)
            controller.withIntent(Intent(intent).setAction(ConnectVpnService.ACTION_STOP)).startCommand(0, 2)
            assertEquals(VpnStatus.Disconnecting, VpnStateStore.status.value)
        }
        // Teardown finishes on another thread after the lock is released, so the test polls for up
        // to 5 seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (VpnStateStore.status.value != VpnStatus.Disconnected && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(VpnStatus.Disconnected, VpnStateStore.status.value)
        // The tun was still established, so the start ran to the end. Its engine and descriptor
        // were then released, network callbacks unregistered, and the service stopped itself.
        assertNotNull(ShadowVpnServiceBuilder.lastEstablished)
        assertNull(field("boxService"))
        assertNull(field("tunFd"))
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun retryForAnEarlierNetworkDoesNotTakeOverTheDefault() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val (old, current) = ShadowNetwork.newInstance(501) to ShadowNetwork.newInstance(502)
        // Sets the interface name a network's LinkProperties will report.
        fun link(network: Network, name: String?) = connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        // Only current has link properties at first; old has none, so its interface name is
        // unknown.
        link(current, "lo")
        val reported = mutableListOf<String>()
        val monitor = DefaultNetworkMonitor(context)
        monitor.start(object : InterfaceUpdateListener {
            override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) { reported += name }
        })
        // single() also asserts that the monitor registered exactly one callback.
        val callback = connectivity.networkCallbacks.single()
        // The old default's interface is not known yet, so it is retried; then the default moves on.
        callback.onAvailable(old)
        callback.onAvailable(current)
        // old's interface becomes known only after the default has already moved on; its retry
        // runs during the three idle seconds.
        link(old, "lo")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        callback.onLost(current)
        // One "lo" for current, then "" when it is lost. A retry for old that took over would add
        // a second "lo".
        assertEquals(listOf("lo", ""), reported)
        monitor.stop()
    }
}
