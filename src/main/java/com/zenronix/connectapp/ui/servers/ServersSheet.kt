/*
 * Draws a scrollable server-picker sheet with a header holding refresh and close actions, an
 * optional spinner and error card, an automatic-choice row, and one tappable row per server.
 * ServersSheet keeps no state of its own: it shows the servers, loading and error values it is
 * given and reports taps through its callbacks, so the caller must supply new values after
 * onRefresh or onSelect. Both private row composables share one pattern, where a single remembered
 * interaction source drives both the press effect and the click.
 */
package com.zenronix.connectapp.ui.servers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenronix.connectapp.R
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.ui.components.AppBadge
import com.zenronix.connectapp.ui.components.AppCard
import com.zenronix.connectapp.ui.components.AppSecondaryButton
import com.zenronix.connectapp.ui.components.GlassIconButton
import com.zenronix.connectapp.ui.components.glass
import com.zenronix.connectapp.ui.components.pressEffect
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

@Composable
fun ServersSheet(
    servers: List<ServerInfo>,
    loading: Boolean,
    error: String?,
    onSelect: (ServerInfo) -> Unit,
    onAuto: () -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Header(loading, onRefresh, onClose) }
        // The full-width spinner appears only while loading with an empty list; when an existing
        // list is refreshed, its rows stay visible and only the header button shows progress.
        if (loading && servers.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppColors.accent)
                }
            }
        }
        // The error card depends only on error being non-null, not on loading, so it can appear
        // together with the spinner or with stale rows.
        if (error != null) {
            item {
                AppCard(verticalSpacing = 10.dp) {
                    AppBadge("Ошибка", AppColors.danger, painterResource(R.drawable.ic_exclamation_triangle))
                    Text(error, fontSize = 14.sp, color = AppColors.ink, fontFamily = AppFont.onest)
                }
            }
        }
        // The automatic row is always emitted, even for an empty list, so onAuto stays reachable
        // after a failed load.
        item { AutoModeRow(onAuto) }
        // Keys come from each server's id, which lets the lazy list keep item state attached to a
        // server when the list is reordered; lazy lists require these keys to be unique.
        items(servers.size, key = { servers[it].id }) { i ->
            val s = servers[i]
            // The lambda captures this row's server, so onSelect receives the tapped item rather
            // than an index.
            ServerRow(s, onClick = { onSelect(s) })
        }
    }
}

@Composable
private fun Header(loading: Boolean, onRefresh: () -> Unit, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Серверы", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = AppColors.ink, fontFamily = AppFont.onest)
            Text("Выберите сервер для подключения.", fontSize = 15.sp, color = AppColors.muted, fontFamily = AppFont.onest)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            GlassIconButton(
                size = 14.dp,
                enabled = !loading,
                onClick = onRefresh,
            ) {
                // The same loading flag swaps the button content between a small spinner and the
                // refresh icon.
                if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = AppColors.ink)
                else Icon(painterResource(R.drawable.ic_arrow_clockwise), "Обновить список серверов", Modifier.size(16.dp), tint = AppColors.ink)
            }
            AppSecondaryButton("Закрыть", onClick = onClose)
        }
    }
}

@Composable
private fun AutoModeRow(onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions, so the press state that
    // pressEffect reads comes from the same clicks that clickable handles.
    val interaction = remember { MutableInteractionSource() }
    // Because indication is null, the default ripple is off and the only press feedback comes from
    // pressEffect.
    Row(
        modifier = Modifier.fillMaxWidth()
            .pressEffect(interaction)
            .glass(18.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_service_sparkles), null, Modifier.size(20.dp), tint = AppColors.accent)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Автоматически — лучший сервер", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = AppColors.ink, fontFamily = AppFont.onest)
            Text("Подключаемся к наименее загруженному", fontSize = 13.sp, color = AppColors.muted, fontFamily = AppFont.onest)
        }
        Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(14.dp), tint = AppColors.muted.copy(alpha = 0.6f))
    }
}

@Composable
private fun ServerRow(info: ServerInfo, onClick: () -> Unit) {
    // Each server row remembers its own interaction source, so pressing one row does not animate
    // the others.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.fillMaxWidth()
            .pressEffect(interaction)
            .glass(18.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // A server with no flag emoji falls back to a globe glyph.
            Text(info.flagEmoji ?: "🌐", fontSize = 30.sp)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(info.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = AppColors.ink, fontFamily = AppFont.onest)
            Text(info.subtitle, fontSize = 13.sp, color = AppColors.muted, fontFamily = AppFont.onest)
            // The problem badge appears only when status equals "degraded" exactly, and any other
            // status string shows no badge.
            if (info.status == "degraded") AppBadge("Проблемы", AppColors.muted)
        }
        Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(14.dp), tint = AppColors.muted.copy(alpha = 0.6f))
    }
}
