/*
 * Drives ConnectVpnService with foreground-service intents: start sends the config JSON as an
 * extra, and stop sends ACTION_STOP. It also builds that JSON from a VLESS URI, the routing
 * settings, the extracted rule-set files and a cache path under filesDir.
 */
package com.zenronix.connectapp.data.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.zenronix.connectapp.data.storage.SettingsStore
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.SingBoxConfigBuilder
import com.zenronix.connectapp.domain.VlessParser
import java.io.File

object VpnController {
    /**
     * Returns null when VPN consent is already granted; otherwise the returned intent must be
     * launched first.
     */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    fun start(context: Context, configJson: String) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, ConnectVpnService::class.java).putExtra(ConnectVpnService.EXTRA_CONFIG, configJson),
        )
    }

    fun stop(context: Context) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, ConnectVpnService::class.java).setAction(ConnectVpnService.ACTION_STOP),
        )
    }

    internal fun buildConfig(context: Context, uri: String, routing: RoutingSettings): String {
        val server = VlessParser.parse(uri)
        // Only the path is passed on; the directory is not created here.
        val cache = File(context.filesDir, "box/cache.db").absolutePath
        // This throws if a required rule set is missing from the assets.
        val ruleSetPaths = RuleSets.paths(context, SingBoxConfigBuilder.requiredRuleSets(routing))
        return SingBoxConfigBuilder.build(server, routing, cache, ruleSetPaths)
    }

    fun buildConfigForSavedServer(context: Context, settingsStore: SettingsStore): String? {
        val uri = settingsStore.selectedServerUri
        if (uri.isNullOrBlank()) return null
        return try {
            buildConfig(context, uri, settingsStore.routing)
        } catch (e: Exception) {
            null
        }
    }
}
