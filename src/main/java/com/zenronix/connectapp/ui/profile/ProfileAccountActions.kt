/*
 * Lays out the two account actions of the profile sheet: a glass logout button and a red delete
 * button. A tap never performs an action itself; it only raises one of the flags the caller holds,
 * and the delete tap raises one of two flags depending on the state. While state.deleting is true,
 * a spinner stands in for the delete button, so a second delete cannot be asked for during the
 * run.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

import com.zenronix.connectapp.ui.components.glass
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

/**
 * Only sets the three flags to true; the caller owns them and must reset them after showing its
 * dialog. The LazyItemScope receiver means this must be called inside a lazy list item.
 */
@Composable
fun LazyItemScope.ProfileAccountActions(
    state: ProfileUiState,
    logoutAsked: MutableState<Boolean>,
    orgBlockShown: MutableState<Boolean>,
    deleteAsked: MutableState<Boolean>,
) {
    // 12 dp between the two actions.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Logout
        Text(
            text = "Выйти",
            fontFamily = AppFont.onest, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            color = AppColors.ink, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().glass(radius = 16.dp).padding(vertical = 16.dp)
                .clickable { logoutAsked.value = true },
        )
        // Delete account — destructive; a spinner replaces it while deletion runs
        if (state.deleting) {
            // 52.dp is about the text row's height (16.dp padding above and below plus one 16.sp
            // line), so swapping in the spinner does not shift the sheet.
            Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
                // A 24 dp spinner in the danger color, centred in the fixed-height box.
                CircularProgressIndicator(Modifier.size(24.dp), color = AppColors.danger, strokeWidth = 2.dp)
            }
        } else {
            // Unlike logout, this is drawn without a glass panel: only the red text.
            Text(
                text = "Удалить аккаунт",
                fontFamily = AppFont.onest, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                color = AppColors.danger, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)
                    .clickable {
                        // When blockedByOrg is non-null, the org-block notice opens instead, so
                        // the delete confirmation cannot be reached.
                        if (state.blockedByOrg != null) orgBlockShown.value = true else deleteAsked.value = true
                    },
            )
        }
    }
}
