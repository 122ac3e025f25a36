/*
 * Wraps Header as a lazy-list item and passes it the close callback given at construction.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ProfileHeaderItem(private val onClose: () -> Unit) {

  @Composable
  fun LazyItemScope.invoke() {
    Header(onClose)
  }
}
