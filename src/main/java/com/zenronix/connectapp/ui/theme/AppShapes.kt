/*
 * Pairs each corner radius with a RoundedCornerShape built from it, so layouts can use either the
 * raw dp value or the ready shape.
 */
package com.zenronix.connectapp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AppShapes {
    val panelRadius = 30.dp
    val controlRadius = 22.dp
    val pillRadius = 16.dp
    val panel = RoundedCornerShape(panelRadius)
    val control = RoundedCornerShape(controlRadius)
    val pill = RoundedCornerShape(pillRadius)
}
