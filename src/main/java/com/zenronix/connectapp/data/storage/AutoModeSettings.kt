/*
 * Any class that implements these three properties can serve as the settings for AutoMode, as
 * SettingsStore does.
 */
package com.zenronix.connectapp.data.storage

/**
 * The part of the settings that [com.zenronix.connectapp.ui.home.AutoMode] reads and writes.
 */
interface AutoModeSettings {
    var autoServer: Boolean
    var selectedServerUri: String?
    var selectedServerName: String?
}
