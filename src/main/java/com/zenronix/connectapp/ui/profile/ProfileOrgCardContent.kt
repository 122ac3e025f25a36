/*
 * Shows two rows for the given MeOrgDto: the name of its nested org and its role title.
 */
package com.zenronix.connectapp.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.zenronix.connectapp.data.api.MeOrgDto

class ProfileOrgCardContent(private val org: MeOrgDto) {

  @Composable
  fun ColumnScope.invoke() {
    InfoRow(label = "Организация", value = org.org.name)
    InfoRow(label = "Роль", value = org.roleTitle)
  }
}
