/*
 * Defines the app palette as Compose colors in one singleton that UI code reads directly,
 * including two three-stop gradient lists.
 */
package com.zenronix.connectapp.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val ink = Color(0xFF1A263B)
    val muted = Color(0xFF5E6E8A)
    val accent = Color(0xFF1A8FEB)
    val accentSoft = Color(0xFF78D6E6)
    val success = Color(0xFF26B06E)
    val warning = Color(0xFFF0A338)
    val danger = Color(0xFFE64F54)
    /**
     * White at 72% alpha, while cardSecondary uses 48%, so secondary cards let more of the
     * background show through.
     */
    val card = Color.White.copy(alpha = 0.72f)
    val cardSecondary = Color.White.copy(alpha = 0.48f)
    val border = Color.White.copy(alpha = 0.74f)
    val shadow = Color(0xFF1F3354).copy(alpha = 0.16f)
    val brandGradient = listOf(Color(0xFF5B63E6), Color(0xFFD14ECB), Color(0xFFE8B22E))
    val backgroundGradient = listOf(Color(0xFF8F99FB), Color(0xFFF8D4FF), Color(0xFFFFFF82))
}
