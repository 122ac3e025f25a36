package com.zenronix.connectapp.ui.profile

/**
 * Account-delete flow: calls onDelete, then proceeds to onLogout only on
 * Deleted/NeedsLogin; on Failed the user stays signed in.
 */
suspend fun runDeleteThenLogout(onDelete: suspend () -> DeleteOutcome, onLogout: () -> Unit) {
    when (onDelete()) {
        // NeedsLogin also ends the session, the same as a completed deletion.
        DeleteOutcome.Deleted, DeleteOutcome.NeedsLogin -> onLogout()
        DeleteOutcome.Failed -> Unit
    }
}
