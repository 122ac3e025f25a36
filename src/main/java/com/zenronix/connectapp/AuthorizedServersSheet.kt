/*
 * Shows the server list sheet with the servers, loading flag and error from the home state, and
 * sends each user action to the home view model. Picking a server or switching to auto mode hides
 * the sheet afterwards through showServers. A refresh keeps the sheet open so the reloaded list
 * appears in place.
 */
package com.zenronix.connectapp

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.ui.home.HomeUiState
import com.zenronix.connectapp.ui.home.HomeViewModel
import com.zenronix.connectapp.ui.servers.ServersSheet

internal class AuthorizedServersSheet(
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val state: State<HomeUiState>,
    private val showServers: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.invoke() {
        ServersSheet(
            servers = state.value.servers,
            loading = state.value.loadingServers,
            error = state.value.serversError,
            onSelect = remember(viewModel) {
                { server: ServerInfo ->
                    viewModel.selectServer(server)
                    showServers.value = false
                }
            },
            onAuto = remember(viewModel, context) {
                {
                    // Auto mode needs a context, so this lambda is remembered against both the
                    // view model and the context.
                    viewModel.enableAutoMode(context)
                    showServers.value = false
                }
            },
            onRefresh = remember(viewModel) {
                {
                    // The sheet is not closed here, so it stays visible to show loading and then
                    // the refreshed servers.
                    viewModel.loadServers()
                }
            },
            onClose = remember {
                {
                    showServers.value = false
                }
            },
        )
    }
}
