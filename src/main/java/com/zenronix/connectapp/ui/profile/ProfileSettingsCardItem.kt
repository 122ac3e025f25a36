/*
 * Renders one profile-list card with a label and a push-notification switch. The class holds a
 * ProfileUiState snapshot and a callback. Content shows state.pushEnabled on the switch and passes
 * every toggle straight to onSetPush. The caller therefore owns both the stored value and the way
 * it changes, and redraws this item with a new state.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

import com.zenronix.connectapp.ui.components.AppCard
import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

// Profile list item with the push-notification toggle.
class ProfileSettingsCardItem(
    private val state: ProfileUiState,
    private val onSetPush: (Boolean) -> Unit,
) {

    /**
     * As a LazyItemScope extension, this can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // AppCard provides the card frame around the single Row, so anything added to this item
        // belongs inside its block.
        AppCard(verticalSpacing = 10.dp) {
            // CenterVertically lines up the 15sp label with the middle of the switch, which is
            // taller than one line of text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the label take all leftover width, which pushes the switch to
                // the row's end.
                Text("Push-уведомления", fontFamily = AppFont.onest, fontWeight = FontWeight.Medium, color = AppColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // The switch never holds its own state. It shows state.pushEnabled and only flips
                // after onSetPush leads to a new state, so a callback that changes nothing leaves
                // it unchanged.
                Switch(
                    checked = state.pushEnabled,
                    onCheckedChange = onSetPush,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = AppColors.brandGradient[1],
                        checkedBorderColor = Color.Transparent,
                    ),
                )
            }
        }
    }

}
