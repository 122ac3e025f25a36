/*
 * Wraps Avatar as a lazy-list item and passes it the whole profile state unchanged.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ProfileAvatarItem(private val state: ProfileUiState) {

  @Composable
  fun LazyItemScope.invoke() {
    Avatar(state)
  }
}
