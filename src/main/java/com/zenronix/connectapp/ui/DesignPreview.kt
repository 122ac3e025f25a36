package com.zenronix.connectapp.ui

import androidx.compose.runtime.Composable

/**
 * Design preview entry point; currently renders nothing for any name.
 */
object DesignPreview {
    @Composable
    fun Screen(name: String) {
    }
}
