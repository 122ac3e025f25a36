/*
 * Shared Compose building blocks in the app's look: a gradient background, glass cards, badges,
 * several buttons and a segmented control. Most buttons remember their own
 * MutableInteractionSource and pass it to both pressEffect and clickable with no indication, so no
 * ripple is drawn. Modifier order decides what each step covers. Sizing and the press effect come
 * first, then the surface, then the click handler, and the inner padding last where it appears.
 */
package com.zenronix.connectapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont
import com.zenronix.connectapp.ui.theme.AppShapes

/**
 * Brand gradient as a brush, for fills and borders.
 */
fun brandBrush(): Brush = Brush.linearGradient(AppColors.brandGradient)

/**
 * Full-screen vertical background gradient behind [content].
 */
@Composable
fun AppBackground(content: @Composable BoxScope.() -> Unit) {
    // Fills all the space it is given, so the gradient runs from the top to the bottom of whatever
    // screen or sheet holds it.
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(AppColors.backgroundGradient)),
        content = content,
    )
}

/**
 * Glass panel holding a column of rows, [verticalSpacing] apart.
 */
@Composable
fun AppCard(verticalSpacing: Dp, content: @Composable ColumnScope.() -> Unit) {
    // The glass comes before the 18 dp padding, so the panel edge lies outside the padding and the
    // rows start 18 dp in.
    Column(
        modifier = Modifier.fillMaxWidth().glass(AppShapes.panelRadius).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        content = content,
    )
}

/**
 * Small pill with text and an optional icon, both in [color].
 */
@Composable
fun AppBadge(text: String, color: Color, icon: Painter? = null) {
    // The pill is the given color at 14% opacity, so the text and icon in the full color stand out
    // on a tint of themselves.
    Row(
        modifier = Modifier.background(color.copy(alpha = 0.14f), AppShapes.pill).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon only the text is laid out, and the 6 dp spacing does not apply.
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(12.dp), tint = color) }
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont.onest)
    }
}

/**
 * Glass pill button with a text label.
 */
@Composable
fun AppSecondaryButton(text: String, onClick: () -> Unit) {
    // Remembered, so the same source outlives recompositions; pressEffect and clickable share it
    // and see the same presses.
    val interaction = remember { MutableInteractionSource() }
    // The padding comes after clickable, so the whole padded pill takes taps. indication = null
    // leaves no ripple on top of the press effect.
    Box(
        modifier = Modifier
            .pressEffect(interaction)
            .glass(AppShapes.pillRadius)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont.onest)
    }
}

/**
 * Full-width dark button with a white label.
 */
@Composable
fun DarkButton(text: String, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Full width and a fixed 54 dp high. pressEffect sits before the background, so whatever it
    // changes covers the filled shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .pressEffect(interaction)
            .background(AppColors.ink, AppShapes.control)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont.onest)
    }
}

/**
 * Icon button for the top bar: [painter] at [size], dimmed while not [enabled].
 */
@Composable
fun BarIconButton(
    painter: Painter,
    contentDescription: String,
    tint: Color,
    size: Dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A 44 dp circle whatever the icon size. The clip keeps the click ripple round, and a disabled
    // button ignores taps and is drawn at 40% opacity.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painter, contentDescription = contentDescription, modifier = Modifier.size(size), tint = tint)
    }
}

/**
 * Round glass button around [content]; [size] is the padding between the glass edge and the
 * content.
 */
@Composable
fun GlassIconButton(size: Dp, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // enabled is passed to clickable, so a disabled button takes no taps but, unlike
    // BarIconButton, is not dimmed.
    Box(
        modifier = Modifier
            .pressEffect(interaction)
            .glass(AppShapes.pillRadius)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(size),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Main connect button: brand gradient while disconnected, dark while connected, with the brand
 * star turned by [starRotation] degrees before the label.
 */
@Composable
fun ConnectButton(
    label: String,
    connected: Boolean,
    enabled: Boolean,
    starRotation: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    // The caller's modifier comes first, ahead of the full width and the fixed 60 dp height. A
    // disabled button drops to 70% opacity and ignores taps; the fill switches from the brand
    // gradient to solid ink when connected.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .pressEffect(interaction)
            .alpha(if (enabled) 1f else 0.7f)
            .background(if (connected) SolidColor(AppColors.ink) else brandBrush(), AppShapes.control)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rotation is applied after sizing, so the star turns in place inside its 22 dp box.
        BrandStar(Color.White, Modifier.size(22.dp).rotate(starRotation))
        Spacer(Modifier.size(10.dp))
        Text(label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFont.onest)
    }
}

/**
 * Segmented control: one clickable label per option, the [selected] one on a white pill.
 */
@Composable
fun <T> Segments(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // A track of black at 6% opacity, with 3 dp of padding around the segments and 3 dp gaps
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.06f), AppShapes.pill).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Equal weights split the width evenly; for example, three options each take a third of
        // what is left after two 3 dp gaps. Selection uses equals, so every option equal to
        // selected is highlighted.
        options.forEach { option ->
            val isSelected = option == selected
            // The clip comes before background and clickable, so both the white pill and the click
            // ripple are rounded.
            Text(
                text = label(option),
                color = if (isSelected) AppColors.ink else AppColors.muted,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = AppFont.onest,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(AppShapes.pill)
                    .background(if (isSelected) Color.White else Color.Transparent)
                    .clickable { onSelect(option) }
                    .padding(vertical = 8.dp),
            )
        }
    }
}
