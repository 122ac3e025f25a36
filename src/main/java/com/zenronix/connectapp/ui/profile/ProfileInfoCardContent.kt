/*
 * Fills the caller's Column with a name row, an optional e-mail row and the subscription rows.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ProfileInfoCardContent(private val state: ProfileUiState) {

  @Composable
  fun ColumnScope.invoke() {
    InfoRow(label = "Имя", value = state.name)
    state.email?.let { InfoRow(label = "E-mail", value = it) }
    // The remaining and until rows are drawn only for an active subscription, and each only when
    // non-null.
    if (state.subscriptionActive) {
      InfoRow(label = "Подписка", value = "Активна")
      state.subscriptionRemaining?.let { InfoRow(label = "Осталось", value = it) }
      state.subscriptionUntil?.let { InfoRow(label = "Действует до", value = it) }
    } else if (!state.loading) {
      InfoRow(label = "Подписка", value = "Неактивна")
    }
  }
}
