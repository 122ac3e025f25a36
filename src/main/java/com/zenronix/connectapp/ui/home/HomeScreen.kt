/*
 * Renders the main VPN screen from one HomeUiState and reports every user action through
 * callbacks. Apart from an infinite rotation animation, it keeps no state of its own. HomeScreen
 * stacks a top bar, the globe, the status and server text, a subscription block, an optional
 * failure reason and the connect button in one column. Two weighted spacers split the free height
 * between these parts. An error dialog is drawn outside the background whenever errorMessage is
 * set, and it closes only when the caller clears that message.
 */
package com.zenronix.connectapp.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronix.connectapp.R
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.ui.components.AppBackground
import com.zenronix.connectapp.ui.components.BarIconButton
import com.zenronix.connectapp.ui.components.ConnectButton
import com.zenronix.connectapp.ui.components.glass
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

/**
 * Главный экран: сверху бар (connect + действия), глобус сервера, заголовок статуса и выбранный
 * сервер, а снизу — статус подписки и главная кнопка [ConnectButton].
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    /** Открывает настройки маршрутизации. */
    onOpenRouting: () -> Unit,
    /** Открывает список серверов. */
    onOpenServers: () -> Unit,
    onToggle: () -> Unit,
    onOpenProfile: () -> Unit,
    onDismissError: () -> Unit,
    onRetrySubscription: () -> Unit,
) {
    // True only for Connecting and Disconnecting. It disables the button, sets the star's rotation
    // and is reused for the animation target.
    val transitioning = state.status is VpnStatus.Connecting || state.status is VpnStatus.Disconnecting
    // ↻ звезда кнопки: плавный поворот во время Connecting/Disconnecting
    val spin = rememberInfiniteTransition(label = "star")
    // When not transitioning, the initial and target values are both 0f, so the value stays at 0.
    // When transitioning, each cycle runs linearly from 0 to 360 over 1000 ms and then restarts,
    // giving one full turn per second.
    val rotation by spin.animateFloat(
        initialValue = 0f, targetValue = if (transitioning) 360f else 0f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "starRotation"
    )

    // The dialog further down is composed outside this background, after the column.
    AppBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Состояние кнопки списка серверов зависит от активной подписки
            TopBar(
                hasActiveSubscription = state.subscription?.isActive == true,
                onOpenRouting = onOpenRouting,
                onOpenServers = onOpenServers,
                onOpenProfile = onOpenProfile,
            )

            // This spacer and the one above SubscriptionBlock both have weight 1f, so they share
            // the leftover height equally. For example, 300 dp of free space gives each spacer 150
            // dp, which keeps the globe and status text centred between the top bar and the bottom
            // group.
            Spacer(Modifier.weight(1f))

            // Глобус сервера
            ServerGlobe(
                showLocation = state.status is VpnStatus.Connected,
                modifier = Modifier.fillMaxWidth().height(260.dp).padding(bottom = 4.dp)
            )

            Spacer(Modifier.height(10.dp))
            // The headline text comes straight from the status object's own title.
            Text(
                text = state.status.title,
                color = AppColors.ink, fontFamily = AppFont.onest, fontWeight = FontWeight.Bold,
                fontSize = 26.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // A fixed placeholder is shown when no server name is set. maxLines = 1 stops a long
            // name from taking extra height from the spacers.
            Text(
                text = state.selectedServerName ?: "Сервер не выбран",
                color = AppColors.muted, fontFamily = AppFont.onest, fontWeight = FontWeight.Medium,
                fontSize = 14.sp, textAlign = TextAlign.Center, maxLines = 1,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.weight(1f))

            // Placed after the second spacer so the subscription message sits just above the
            // failure reason and the button.
            SubscriptionBlock(state, onRetrySubscription)

            // Причина неудачи — под статусом, над кнопкой
            (state.status as? VpnStatus.Failed)?.let {
                // Shown only while the status is Failed, using the message of its reason.
                Text(
                    text = it.reason.message,
                    color = AppColors.danger, fontFamily = AppFont.onest, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(bottom = 12.dp)
                )
            }

            // Connected, Connecting and Disconnecting each get their own label. Any other status,
            // Failed included, falls to the connect label.
            val buttonLabel = when (state.status) {
                VpnStatus.Connected -> "Отключить"
                VpnStatus.Connecting -> "Подключение..."
                VpnStatus.Disconnecting -> "Отключение..."
                else -> "Подключиться"
            }

            // enabled is false for the whole transition. The star rotation is forced to 0f
            // otherwise, so the button never shows a leftover angle once the status settles.
            ConnectButton(
                label = buttonLabel,
                connected = state.status is VpnStatus.Connected,
                enabled = !transitioning,
                starRotation = if (transitioning) rotation else 0f,
                onClick = onToggle,
                modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 34.dp)
            )
        }
    }

    // The dialog stays on screen while state.errorMessage is non-null. Both dismissing it and
    // pressing "Ок" call onDismissError, which must clear the error for the dialog to close.
    state.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onClick = onDismissError) { Text("Ок") } },
            title = { Text("Ошибка") },
            text = { Text(message) }
        )
    }
}

/**
 * The brand text sits on the left, and the weighted spacer pushes the glass panel of action icons
 * to the right edge.
 */
@Composable
private fun TopBar(
    hasActiveSubscription: Boolean,
    onOpenRouting: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "connect",
            color = AppColors.ink, fontFamily = AppFont.onest, fontWeight = FontWeight.Bold,
            fontSize = 22.sp
        )
        Spacer(Modifier.weight(1f))
        // Стеклянная панель с кнопками действий
        Row(
            modifier = Modifier.glass(22.dp).padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Routing and profile pass onClick by name and leave the parameter between size and
            // onClick at its default.
            BarIconButton(painterResource(R.drawable.ic_options2), "Маршрутизация", Color.Unspecified, 22.dp, onClick = onOpenRouting)
            // Only the servers button gets hasActiveSubscription, passed positionally into the
            // slot the other two calls skip.
            BarIconButton(painterResource(R.drawable.ic_globe), "Серверы", Color.Unspecified, 22.dp, hasActiveSubscription, onOpenServers)
            BarIconButton(painterResource(R.drawable.ic_person), "Профиль и настройки аккаунта", Color.Unspecified, 22.dp, onClick = onOpenProfile)
        }
    }
}

/**
 * Shows at most one of four outcomes: a spinner, nothing, a retry prompt or a no-subscription
 * note.
 */
@Composable
private fun SubscriptionBlock(state: HomeUiState, onRetrySubscription: () -> Unit) {
    // Loading wins over every other field. A spinner is shown even if subscriptionFailed or an old
    // subscription is still set.
    if (state.loadingSubscription) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = AppColors.ink, strokeWidth = 2.dp)
        }
    } else {
        // Branch order decides overlaps. An active subscription shows nothing even when
        // subscriptionFailed is true. A failure flag or a null subscription shows the retry text.
        when {
            state.subscription?.isActive == true -> {} // при активной подписке ничего не показываем
            // clickable comes before padding, so the tap area includes the 12 dp bottom padding. A
            // tap calls onRetrySubscription, and the spinner appears only if the caller sets
            // loadingSubscription.
            state.subscriptionFailed || state.subscription == null -> Text(
                text = "Не удалось загрузить подписку. Нажмите, чтобы повторить",
                color = AppColors.danger, fontFamily = AppFont.onest, fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onRetrySubscription).padding(bottom = 12.dp)
            )
            // Reached only with a non-null, inactive subscription and no failure flag. This text
            // is not clickable.
            state.subscription != null -> Text(
                text = "Нет активной подписки",
                color = AppColors.muted, fontFamily = AppFont.onest, fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
            )
        }
    }
}
