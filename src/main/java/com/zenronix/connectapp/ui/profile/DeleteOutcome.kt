package com.zenronix.connectapp.ui.profile

/** Результат попытки удаления. */
enum class DeleteOutcome {
    Deleted,

    /**
     * A separate value from Failed, so callers can tell these apart.
     */
    NeedsLogin,

    Failed,
}
