/*
 * Maps each setting to one key in the connect_settings preferences file, reading on every get and
 * writing on every set through one edit helper. A null value removes the key instead of storing
 * something. The connection start uses contains because a stored long has no null; without that
 * check a missing key would read as 0.
 */
package com.zenronix.connectapp.data.storage

import android.content.Context
import android.content.SharedPreferences
import com.zenronix.connectapp.domain.RoutingMode
import com.zenronix.connectapp.domain.RoutingSettings

/**
 * Настройки приложения: выбранный сервер, маршрутизация, авто-режим и момент старта туннеля.
 * Null стирает значение.
 */
class SettingsStore(context: Context) : AutoModeSettings {
    private val prefs = context.getSharedPreferences("connect_settings", Context.MODE_PRIVATE)

    /**
     * The URI and the name are written by separate sets, so each one is its own edit.
     */
    override var selectedServerUri: String?
        get() = prefs.getString(KEY_SERVER_URI, null)
        set(value) = edit { if (value == null) remove(KEY_SERVER_URI) else putString(KEY_SERVER_URI, value) }

    override var selectedServerName: String?
        get() = prefs.getString(KEY_SERVER_NAME, null)
        set(value) = edit { if (value == null) remove(KEY_SERVER_NAME) else putString(KEY_SERVER_NAME, value) }

    /** The mode is kept by [RoutingMode.id]; an unknown id reads back as FULL. */
    var routing: RoutingSettings
        get() = RoutingSettings(
            mode = RoutingMode.fromId(prefs.getString(KEY_ROUTING_MODE, null)),
            selectedServices = prefs.getStringSet(KEY_ROUTING_SERVICES, null).orEmpty().toSet(),
        )
        set(value) = edit {
            putString(KEY_ROUTING_MODE, value.mode.id)
            // Both keys go through one editor, so mode and services are applied together. The
            // getter copies the set that preferences returns, because that set must not be
            // modified.
            putStringSet(KEY_ROUTING_SERVICES, value.selectedServices)
        }

    /**
     * Reads as false until first set.
     */
    override var autoServer: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SERVER, false)
        set(value) = edit { putBoolean(KEY_AUTO_SERVER, value) }

    /** Момент старта туннеля в секундах Unix. */
    var connectionStartedAt: Long?
        get() = if (prefs.contains(KEY_STARTED_AT)) prefs.getLong(KEY_STARTED_AT, 0) else null
        set(value) = edit { if (value == null) remove(KEY_STARTED_AT) else putLong(KEY_STARTED_AT, value) }

    /**
     * apply updates memory at once and writes to disk later, so a get right after a set already
     * sees the new value.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    /**
     * These strings are the keys stored in the file; renaming one loses the value already stored
     * under it.
     */
    private companion object {
        const val KEY_SERVER_URI = "selected_server_uri"
        const val KEY_SERVER_NAME = "selected_server_name"
        const val KEY_ROUTING_MODE = "routing_mode"
        const val KEY_ROUTING_SERVICES = "routing_services"
        const val KEY_AUTO_SERVER = "auto_server"
        const val KEY_STARTED_AT = "connection_started_at"
    }
}
