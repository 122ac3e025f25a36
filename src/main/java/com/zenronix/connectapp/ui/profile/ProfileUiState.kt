package com.zenronix.connectapp.ui.profile

import androidx.compose.ui.graphics.ImageBitmap
import com.zenronix.connectapp.data.api.IdentityDto
import com.zenronix.connectapp.data.api.MeOrgDto

/**
 * Immutable screen state. Defaults give an empty, non-loading screen. blockedByOrg is null unless
 * org is present and isOwner is true; then it names the organization and tells the user what to
 * do.
 */
data class ProfileUiState(
    val loading: Boolean = false,
    val name: String = "",
    val email: String? = null,
    val avatar: ImageBitmap? = null,
    val subscriptionActive: Boolean = false,
    val subscriptionRemaining: String? = null,
    val subscriptionUntil: String? = null,
    /** Организация аккаунта. Владелец без передачи организации не может удалить аккаунт. */
    val org: MeOrgDto? = null,
    /** Привязанные способы входа. */
    val identities: List<IdentityDto> = emptyList(),
    val pushEnabled: Boolean = false,
    val deleting: Boolean = false,
    val error: String? = null
) {
    /** Блокировка удаления: для владельца организации текст указывает, что сделать. */
    val blockedByOrg: String?
        get() = org?.takeIf { it.isOwner }?.let { o ->
            "Вы владеете организацией «${o.org.name}». Передайте её другому участнику или напишите в поддержку — после этого аккаунт можно будет удалить."
        }
}
