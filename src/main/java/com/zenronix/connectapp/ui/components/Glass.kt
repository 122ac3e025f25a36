/*
 * Modifier helpers for the translucent card look and for press feedback. glass stacks a clip, a
 * white fill, a sheen that fades downward and a border on one rounded shape. pressEffect reads
 * press state from the interaction source the caller passes in and drives alpha and scale through
 * a graphics layer.
 */
package com.zenronix.connectapp.ui.components

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenronix.connectapp.ui.theme.AppColors

/**
 * "Liquid glass" fill: translucent white + a soft top sheen + hairline border.
 */
fun Modifier.glass(radius: Dp): Modifier {
    val shape = RoundedCornerShape(radius)
    // Clipping first keeps both backgrounds and the border inside the corners; the sheen runs from
    // 0.38 white alpha at the top to clear at mid-height and stays clear below.
    return this
        .clip(shape)
        .background(Color.White.copy(alpha = 0.62f), shape)
        .background(
            Brush.verticalGradient(
                0.0f to Color.White.copy(alpha = 0.38f),
                0.5f to Color.Transparent,
            ),
            shape,
        )
        .border(1.dp, AppColors.border, shape)
}

/**
 * Pressable motion: opacity ~0.7 + a 0.98 scale, instant on press,
 * eased on release.
 */
@Composable
fun Modifier.pressEffect(
    interaction: MutableInteractionSource,
    pressedAlpha: Float = 0.7f,
    pressedScale: Float = 0.98f,
): Modifier {
    // Only turns true if this same source is the one receiving the element's press interactions.
    val pressed by interaction.collectIsPressedAsState()
    // Snapping on press gives instant feedback; on release both values ease back to 1 over 150 ms.
    val spec = if (pressed) snap<Float>() else tween<Float>(150, easing = EaseOut)
    val a by animateFloatAsState(if (pressed) pressedAlpha else 1f, label = "pressAlpha", animationSpec = spec)
    val s by animateFloatAsState(if (pressed) pressedScale else 1f, label = "pressScale", animationSpec = spec)
    return graphicsLayer { alpha = a; scaleX = s; scaleY = s }
}
