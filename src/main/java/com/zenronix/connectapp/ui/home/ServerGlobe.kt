/*
 * Draws the globe image to fill the box set by the given modifier and, when asked, a small centred
 * location dot over it.
 */
package com.zenronix.connectapp.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenronix.connectapp.R
import com.zenronix.connectapp.ui.theme.AppColors

/**
 * Globe picture; with [showLocation], a location mark is drawn over its centre.
 */
@Composable
fun ServerGlobe(showLocation: Boolean, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Fit keeps the picture's aspect ratio inside the box, so a non-square box leaves empty
        // bands beside or above it.
        Image(
            painter = painterResource(R.drawable.ic_globe),
            contentDescription = "Глобус",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // The white circle is 18 dp; the 4 dp padding leaves a green circle of 10 dp inside it (18
        // − 2 × 4).
        if (showLocation) {
            // A green dot in a white ring.
            Box(Modifier.size(18.dp).background(Color.White, CircleShape).padding(4.dp).background(AppColors.success, CircleShape))
        }
    }
}
