/*
 * Immutable UI state holding a loading flag and an optional error message.
 */
package com.zenronix.connectapp.ui.login

/**
 * Defaults give an idle state with no error.
 */
data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
)
