/*
 * Renders the account sheet from a ProfileUiState and turns user choices into the callbacks it is
 * given. The content is a lazy list of cards, and the confirmation dialogs are drawn after the
 * list. Three remembered flags control the logout, delete and organization dialogs.
 * ProfileAccountActions receives those flags as MutableState and sets them, and ProfileSheet reads
 * them on the next recomposition to show the matching AlertDialog. The error dialog has no local
 * flag: it follows state.error directly. Header, Avatar and InfoRow are internal building blocks,
 * and the small private composables supply the dialog texts.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenronix.connectapp.R
import com.zenronix.connectapp.ui.components.AppSecondaryButton
import com.zenronix.connectapp.ui.components.brandBrush
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

import kotlinx.coroutines.launch

/**
 * The “Аккаунт” sheet: header, avatar, profile details, organization, identities,
 * settings and account actions, plus the confirmation and error dialogs.
 */
@Composable
fun ProfileSheet(
    state: ProfileUiState,
    onSetPush: (Boolean) -> Unit,
    onDelete: suspend () -> DeleteOutcome,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
    onClose: () -> Unit,
) {
    // Coroutine scope the delete action runs in.
    val scope = rememberCoroutineScope()
    // Whether the delete confirmation, the logout confirmation and the organization notice are shown.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // These flags use remember, not rememberSaveable, so they reset to false whenever the sheet
    // leaves composition.
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showOrgBlocked = remember { mutableStateOf(false) }

    // Cards appear in a fixed order with 16dp between them, and the list is padded 20dp on each
    // side.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is always the first item, so the close button stays reachable at the top of
        // the list.
        item { Header(onClose = onClose) }
        // Profile photo, only when one is present.
        if (state.avatar != null) item { Avatar(state) }
        // The info card is added for every state, while the organization and identities cards are
        // optional.
        item { with(ProfileInfoCardItem(state)) { invoke() } }
        // Organization info, only when present.
        state.org?.let { org -> item { with(ProfileOrgCardItem(org)) { invoke() } } }
        // Linked identities, only when there are any.
        if (state.identities.isNotEmpty()) item { with(ProfileIdentitiesCardItem(state)) { invoke() } }
        // onSetPush is passed straight through, so the sheet keeps no copy of the push setting.
        item { with(ProfileSettingsCardItem(state, onSetPush)) { Content() } }
        // The flags are passed as MutableState so ProfileAccountActions can open the dialogs, which
        // are drawn outside the list.
        item { ProfileAccountActions(state, logoutAsked = showLogoutConfirm, orgBlockShown = showOrgBlocked, deleteAsked = showDeleteConfirm) }
    }

    // Confirmation dialog for logout.
    if (showLogoutConfirm.value) {
        // Both buttons clear the flag first, so the dialog is already gone when onLogout runs.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            confirmButton = {
                TextButton(onClick = { showLogoutConfirm.value = false; onLogout() }) { logoutConfirmText() }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { logoutCancelText() } },
            title = { logoutTitle() },
        )
    }

    // Destructive confirmation before deleting the account.
    if (showDeleteConfirm.value) {
        // The flag is cleared before the coroutine starts, so the dialog closes at once while the
        // suspend call is still running. The coroutine uses the sheet's rememberCoroutineScope, so
        // it is cancelled if the sheet leaves composition before the call finishes.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm.value = false
                    scope.launch { runDeleteThenLogout(onDelete, onLogout) }
                }) { deleteConfirmText() }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { deleteCancelText() } },
            title = { deleteTitle() },
            text = { deleteBody() },
        )
    }

    // Notice shown when an action is blocked by the organization.
    if (showOrgBlocked.value) {
        // When blockedByOrg is null, the dialog still opens but shows an empty body.
        AlertDialog(
            onDismissRequest = { showOrgBlocked.value = false },
            confirmButton = { TextButton(onClick = { showOrgBlocked.value = false }) { orgBlockOkText() } },
            title = { orgBlockTitle() },
            text = { Text(state.blockedByOrg ?: "") },
        )
    }

    // Error alert for the state's error message.
    state.error?.let { msg ->
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onClick = onDismissError) { errorOkText() } },
            title = { errorTitle() },
            text = { Text(msg) },
        )
    }
}

/** Sheet header: title + close. */
@Composable
internal fun Header(onClose: () -> Unit) {
    // The weighted Spacer takes up the free width, which pushes the close button to the far end of
    // the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Аккаунт",
            color = AppColors.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFont.onest,
        )
        Spacer(Modifier.weight(1f))
        AppSecondaryButton("Закрыть", onClick = onClose)
    }
}

/** Profile photo, ringed in brand when subscriptionActive. */
@Composable
internal fun Avatar(state: ProfileUiState) {
    // Returns without drawing when there is no avatar, so the function can be called with any
    // state, not only from ProfileSheet's guarded call.
    val bmp = state.avatar ?: return
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(contentAlignment = Alignment.BottomCenter) {
            // clip comes before the optional border, so the 2dp brand ring follows the circle
            // instead of the square bounds.
            Image(
                bitmap = bmp,
                contentDescription = if (state.subscriptionActive) "Фото профиля, подписка активна" else "Фото профиля",
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .then(if (state.subscriptionActive) Modifier.border(2.dp, brandBrush(), CircleShape) else Modifier),
                contentScale = ContentScale.Crop,
            )
            // The badge's 82dp top padding makes the inner Box 108dp tall (82 + 26). With
            // BottomCenter alignment the photo spans 12..108dp and the badge spans 82..108dp, so
            // the badge sits on the photo's bottom edge.
            if (state.subscriptionActive) {
                // Small brand check badge for an active subscription.
                Box(
                    modifier = Modifier
                        .padding(top = 82.dp)
                        .size(26.dp)
                        .border(2.dp, Color.White, CircleShape)
                        .clip(CircleShape)
                        .background(brandBrush()),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no contentDescription because the photo's own description
                    // already mentions the active subscription.
                    Icon(painterResource(R.drawable.ic_check), null, Modifier.size(14.dp), tint = Color.White)
                }
            }
        }
    }
}

/** One key/value line: muted label, medium-weight value aligned to the end. */
@Composable
internal fun InfoRow(label: String, value: String) {
    // Top alignment keeps the label level with the first line of a value that wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = AppColors.muted, fontSize = 13.sp, fontFamily = AppFont.onest)
        // The fixed 12dp Spacer keeps a minimum gap even when the label and value leave the
        // weighted Spacer no width.
        Spacer(Modifier.width(12.dp))
        Spacer(Modifier.weight(1f))
        // TextAlign.End only matters when the value wraps, keeping every line flush to the end.
        Text(value, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = AppFont.onest, textAlign = TextAlign.End)
    }
}

/**
 * Each dialog title, body and button label is its own composable because AlertDialog takes its
 * slots as composable lambdas.
 */
@Composable
private fun logoutTitle() { Text("Выйти из аккаунта?") }

@Composable
private fun logoutConfirmText() { Text("Выйти") }

@Composable
private fun logoutCancelText() { Text("Отмена") }

@Composable
private fun deleteTitle() { Text("Удалить аккаунт?") }

@Composable
private fun deleteBody() { Text("Аккаунт и все его данные будут удалены навсегда.") }

@Composable
private fun deleteConfirmText() { Text("Удалить") }

@Composable
private fun deleteCancelText() { Text("Отмена") }

@Composable
private fun orgBlockTitle() { Text("Удаление недоступно") }

@Composable
private fun orgBlockOkText() { Text("Понятно") }

/**
 * Used for any message in state.error, whatever its source.
 */
@Composable
private fun errorTitle() { Text("Ошибка") }

@Composable
private fun errorOkText() { Text("Ок") }
