/*
 * Renders a scrollable sheet for editing routing settings: a RoutingMode plus a set of service
 * ids, both kept as local Compose state seeded from initial. When SELECTIVE mode is chosen, a card
 * lists every catalog service with a switch and offers a select-all or clear-all action. The save
 * button either passes the settings straight to onSave or, when connected, first opens a dialog.
 * Both dialog buttons save, and they differ only in the reconnect flag passed as onSave's second
 * argument. The private composables only draw what they are given and call back up, so
 * RoutingSheet alone holds the selection state.
 */
package com.zenronix.connectapp.ui.routing

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronix.connectapp.R
import com.zenronix.connectapp.domain.RoutingMode
import com.zenronix.connectapp.domain.RoutingService
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.ServiceCatalog
import com.zenronix.connectapp.ui.components.AppCard
import com.zenronix.connectapp.ui.components.DarkButton
import com.zenronix.connectapp.ui.components.Segments
import com.zenronix.connectapp.ui.components.brandBrush
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

@Composable
fun RoutingSheet(
    initial: RoutingSettings,
    connected: Boolean,
    onSave: (RoutingSettings, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no key, so these copies of initial are read once, and a different initial
    // passed while the sheet stays composed does not reset them. Edits stay local until a save
    // callback fires.
    var mode by remember { mutableStateOf(initial.mode) }
    var selectedServices by remember { mutableStateOf(initial.selectedServices) }
    // Drives the reconnect dialog below. Only the save button sets it, and only when connected;
    // every dialog path clears it.
    var askReconnect by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Header(onClose)

        AppCard(verticalSpacing = 14.dp) {
            // entries supplies the modes in declaration order. onSelect only changes the local
            // mode and saves nothing.
            Segments(
                options = RoutingMode.entries,
                selected = mode,
                label = { it.title },
                onSelect = { mode = it },
            )
            Text(mode.description, color = AppColors.muted, fontSize = 13.sp, fontFamily = AppFont.onest)
        }

        // The service list is hidden for other modes, but selectedServices is kept and saved with
        // any mode, so switching away and back preserves the picks.
        if (mode == RoutingMode.SELECTIVE) {
            // The sets are immutable, so each toggle builds a new set and reassigns it, which
            // triggers recomposition: with {a}, toggling a gives {} and toggling b gives {a, b}.
            // Toggle-all clears only when the selection equals the full catalog id set. With 3 of
            // 5 selected, or with any id outside the catalog, it replaces the selection with all
            // 5.
            ServicesCard(
                selected = selectedServices,
                onToggle = { id ->
                    selectedServices =
                        if (id in selectedServices) selectedServices - id else selectedServices + id
                },
                onToggleAll = {
                    val all = ServiceCatalog.all.map { it.id }.toSet()
                    selectedServices = if (selectedServices == all) emptySet() else all
                },
            )
        }

        // When connected, nothing is saved here, because saving waits on the dialog. Otherwise the
        // settings are saved at once with reconnect false.
        DarkButton("Сохранить", onClick = {
            if (connected) askReconnect = true
            else onSave(RoutingSettings(mode, selectedServices), false)
        })
    }

    // Both buttons save the current mode and services and differ only in the reconnect flag.
    // Dismissing by back press or an outside tap closes the dialog without saving.
    if (askReconnect) {
        AlertDialog(
            onDismissRequest = { askReconnect = false },
            title = { Text("Переподключить VPN?") },
            text = { Text("Новые настройки применятся после переподключения. Переподключить сейчас?") },
            confirmButton = {
                TextButton(onClick = {
                    askReconnect = false
                    onSave(RoutingSettings(mode, selectedServices), true)
                }) { Text("Переподключить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askReconnect = false
                    onSave(RoutingSettings(mode, selectedServices), false)
                }) { Text("Позже") }
            },
        )
    }
}

@Composable
private fun Header(onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Маршрутизация",
                color = AppColors.ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFont.onest,
            )
            Text(
                text = "Выберите, какой трафик направлять через VPN.",
                color = AppColors.muted,
                fontSize = 15.sp,
                fontFamily = AppFont.onest,
            )
        }
        // The 40dp box gives the 18dp close icon a larger touch target.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_xmark),
                contentDescription = "Закрыть",
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
private fun ServicesCard(
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onToggleAll: () -> Unit,
) {
    // The same exact id set that onToggleAll compares.
    val allSelected = selected == ServiceCatalog.all.map { it.id }.toSet()
    AppCard(verticalSpacing = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Сервисы через VPN",
                color = AppColors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFont.onest,
                modifier = Modifier.weight(1f),
            )
            // The label follows allSelected, so it offers clearing exactly when onToggleAll would
            // clear.
            Text(
                text = if (allSelected) "Снять все" else "Выбрать все",
                color = AppColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AppFont.onest,
                modifier = Modifier
                    .clickable(onClick = onToggleAll)
                    .padding(vertical = 4.dp),
            )
        }
        // Rows follow catalog order, and selected ids that are not in the catalog get no row.
        ServiceCatalog.all.forEach { service ->
            val isSelected = service.id in selected
            ServiceRow(service, isSelected) { onToggle(service.id) }
        }
    }
}

@Composable
private fun ServiceRow(service: RoutingService, selected: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // The row and its switch both call onClick, so a tap anywhere on the row toggles the service.
    // indication null suppresses the ripple.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 4.dp),
    ) {
        ServiceIcon(service)
        Text(
            text = service.title,
            color = AppColors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = AppFont.onest,
            modifier = Modifier.weight(1f),
        )
        // The Boolean from the switch is ignored. onClick flips membership in the parent's set,
        // which then passes the new selected value back down.
        GradientSwitch(selected) { onClick() }
    }
}

@Composable
private fun ServiceIcon(service: RoutingService) {
    val context = LocalContext.current
    // getIdentifier finds the drawable by name and returns 0 when none exists. Keying remember on
    // iconName means the lookup reruns only when the name changes.
    val resId = remember(service.iconName) {
        context.resources.getIdentifier(service.iconName, "drawable", context.packageName)
    }
    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
        // With no drawable the 26dp box stays empty, which keeps titles aligned across rows.
        if (resId != 0) {
            Icon(
                painter = painterResource(resId),
                contentDescription = null,
                tint = AppColors.ink,
            )
        }
    }
}

@Composable
fun GradientSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The thumb is offset from the center. The track is 51dp wide and the thumb 27dp, giving (51 −
    // 27) / 2 = 12dp of room on each side, so ±10dp leaves a 2dp edge gap. That matches the 2dp
    // top and bottom gap from (31 − 27) / 2.
    val thumb by animateDpAsState(
        targetValue = if (checked) 10.dp else (-10).dp,
        animationSpec = tween(180),
        label = "thumb",
    )
    // When checked, the track colour fades to transparent so the gradient drawn beneath it shows.
    // When unchecked, the 14% black fill is the only background.
    val track by animateColorAsState(
        targetValue = if (checked) Color.Transparent else Color.Black.copy(alpha = 0.14f),
        animationSpec = tween(180),
        label = "track",
    )
    val interaction = remember { MutableInteractionSource() }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(width = 51.dp, height = 31.dp)
            .clip(CircleShape)
            .then(if (checked) Modifier.background(brandBrush(), CircleShape) else Modifier)
            .background(track, CircleShape)
            .clickable(interactionSource = interaction, indication = null) { onCheckedChange(!checked) },
    ) {
        Box(
            modifier = Modifier
                .offset(x = thumb)
                .size(27.dp)
                .shadow(2.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.18f))
                .background(Color.White, CircleShape),
        )
    }
}
