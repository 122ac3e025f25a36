/*
 * Turns bundled font resources into one Compose FontFamily, so text styles pick a file by
 * requesting its weight.
 */
package com.zenronix.connectapp.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zenronix.connectapp.R

// Шрифт Onest в четырёх начертаниях.
object AppFont {
    /**
     * A requested weight not listed here, such as Light, falls back to the nearest available one.
     */
    val onest = FontFamily(
        Font(R.font.onest_regular, FontWeight.Normal),
        Font(R.font.onest_medium, FontWeight.Medium),
        Font(R.font.onest_semibold, FontWeight.SemiBold),
        Font(R.font.onest_bold, FontWeight.Bold)
    )
}
