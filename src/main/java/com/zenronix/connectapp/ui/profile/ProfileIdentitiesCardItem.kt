/*
 * Puts ProfileIdentitiesCardContent in an AppCard with 10 dp spacing. The with(...) call gives its
 * ColumnScope extension a receiver from the card's column.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenronix.connectapp.ui.components.AppCard

class ProfileIdentitiesCardItem(private val state: ProfileUiState) {

  @Composable
  fun LazyItemScope.invoke() {
    AppCard(verticalSpacing = 10.dp) { with(ProfileIdentitiesCardContent(state)) { invoke() } }
  }
}
