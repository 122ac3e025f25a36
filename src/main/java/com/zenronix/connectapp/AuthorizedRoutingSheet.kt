/*
 * Shows the routing sheet, seeded with the current routing settings and a connected flag that is
 * true only when the VPN status is Connected. Saving passes the new settings, the auto mode flag
 * and the context to the home view model. It then hides the sheet through the shared showRouting
 * state.
 */
package com.zenronix.connectapp

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenronix.connectapp.domain.RoutingSettings
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.ui.home.HomeUiState
import com.zenronix.connectapp.ui.home.HomeViewModel
import com.zenronix.connectapp.ui.routing.RoutingSheet

internal class AuthorizedRoutingSheet(
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val state: State<HomeUiState>,
    private val showRouting: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.invoke() {
        RoutingSheet(
            initial = state.value.routing,
            connected = state.value.status is VpnStatus.Connected,
            onSave = remember(viewModel, context) {
                { new: RoutingSettings, autoMode: Boolean ->
                    viewModel.setRouting(new, context, autoMode)
                    // The sheet closes only after setRouting returns, so an exception thrown there
                    // leaves it open.
                    showRouting.value = false
                }
            },
            onClose = remember {
                {
                    showRouting.value = false
                }
            },
        )
    }
}
