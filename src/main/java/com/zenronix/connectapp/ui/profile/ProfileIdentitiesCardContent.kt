/*
 * Renders a muted caption, then one InfoRow for each entry in state.identities, inside the
 * caller's Column. ProfileIdentitiesCardItem supplies that Column through AppCard.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenronix.connectapp.ui.theme.AppColors
import com.zenronix.connectapp.ui.theme.AppFont

class ProfileIdentitiesCardContent(private val state: ProfileUiState) {

  @Composable
  fun ColumnScope.invoke() {
    Text(
        text = "Привязанные аккаунты",
        modifier = Modifier.fillMaxWidth(),
        color = AppColors.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = AppFont.onest,
    )
    // If the list is empty, only the caption is drawn.
    state.identities.forEach { dto ->
      InfoRow(
          label = dto.providerTitle,
          value = dto.displayName ?: dto.email ?: "—",
      )
    }
  }
}
