/*
 * Draws the profile sheet over the app background inside a column and wires its actions to the
 * profile and home view models. Closing the sheet means writing false into the shared showProfile
 * state. Each callback is wrapped in remember, keyed on its view model, so its identity holds
 * across recompositions and the sheet is not handed new lambdas each time.
 */
package com.zenronix.connectapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenronix.connectapp.ui.components.AppBackground
import com.zenronix.connectapp.ui.home.HomeViewModel
import com.zenronix.connectapp.ui.profile.ProfileSheet
import com.zenronix.connectapp.ui.profile.ProfileUiState
import com.zenronix.connectapp.ui.profile.ProfileViewModel

internal class AuthorizedProfileSheet(
    private val profileViewModel: ProfileViewModel,
    private val viewModel: HomeViewModel,
    private val profileState: State<ProfileUiState>,
    private val showProfile: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        AppBackground {
            ProfileSheet(
                state = profileState.value,
                onSetPush = remember(profileViewModel) {
                    { value -> profileViewModel.setPush(value) }
                },
                onDelete = remember(profileViewModel) {
                    // Delete stays a suspend lambda, so the sheet has to call it from a coroutine.
                    suspend { profileViewModel.deleteAccount() }
                },
                onLogout = remember(viewModel) {
                    {
                        // The sheet is hidden first, then the home view model is asked to log out.
                        showProfile.value = false
                        viewModel.logout()
                    }
                },
                onDismissError = remember(profileViewModel) {
                    {
                        profileViewModel.dismissError()
                    }
                },
                onClose = remember {
                    {
                        showProfile.value = false
                    }
                },
            )
        }
    }
}
