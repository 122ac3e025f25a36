package com.zenronix.connectapp.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.zenronix.connectapp.R

/**
 * Brand mark: a four-point star drawn from a vector drawable and tinted
 * with the given color.
 */
@Composable
fun BrandStar(color: Color, modifier: Modifier = Modifier) {
    // With a null contentDescription, accessibility services skip the star as decorative; label
    // the surrounding element where it carries meaning.
    Icon(
        painter = painterResource(R.drawable.ic_star),
        contentDescription = null,
        modifier = modifier,
        tint = color,
    )
}
