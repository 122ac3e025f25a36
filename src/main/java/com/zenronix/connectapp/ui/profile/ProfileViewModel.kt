/*
 * Holds the profile screen's state in one StateFlow and fills it from container.api. load fetches
 * the profile, identities, subscription and notification settings in turn, then the avatar and the
 * organization details. Each step copies the current state, so fields set earlier are kept.
 * setPush and deleteAccount change one setting or the account and report failures through the
 * error field, which dismissError clears.
 */
package com.zenronix.connectapp.ui.profile

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenronix.connectapp.data.api.ApiException
import com.zenronix.connectapp.ui.AppContainer
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Every change replaces the whole ProfileUiState with a copy of the latest value, so updates
     * made elsewhere are kept.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun load() {
        // This is set before the coroutine starts, so loading shows at once; both the success path
        // and the ApiException path clear it.
        _state.value = _state.value.copy(loading = true)
        viewModelScope.launch {
            try {
                // These calls run one after another. The first ApiException skips the rest, and
                // only loading and error change.
                val profile = container.api.profile()
                val identities = container.api.identities()
                val subscription = container.api.subscription()
                val notifications = container.api.notificationSettings()

                // The expiry is parsed once and used for both the remaining text and the formatted
                // date; a null expiresAt leaves both null.
                val expiry = subscription.expiresAt?.let { ProfileFormat.parseExpiry(it) }
                // The name joins only the non-null parts, so firstName "A" with lastName null
                // gives "A"; if the joined text is blank, the fallback string is used. The email
                // comes from the first identity with a non-blank email.
                _state.value = _state.value.copy(
                    loading = false,
                    name = listOfNotNull(profile.firstName, profile.lastName)
                        .joinToString(" ")
                        .ifBlank { "Без имени" },
                    email = identities.firstOrNull { !it.email.isNullOrBlank() }?.email,
                    subscriptionActive = subscription.isActive,
                    subscriptionRemaining = expiry?.let { ProfileFormat.remainingText(it) },
                    subscriptionUntil = expiry?.let { ProfileFormat.formatExpiry(it) },
                    identities = identities,
                    pushEnabled = notifications.channelPush,
                )

                // The avatar is set in a separate update after the text fields, so those show
                // before the download ends; a failed download sets avatar to null.
                profile.photoUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    _state.value = _state.value.copy(avatar = loadAvatar(url))
                }
            } catch (e: ApiException) {
                // After this branch, the organization fetch below still runs.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }

            // Реквизиты организации; любая ошибка здесь просто пропускается.
            runCatching { container.api.organization() }.getOrNull()?.let { org ->
                _state.value = _state.value.copy(org = org)
            }
        }
    }

    /** Тумблер push-уведомлений. */
    fun setPush(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // The switch takes the value the server returns, not the one requested; on failure
                // pushEnabled stays unchanged.
                val updated = container.api.updateNotifications(enabled)
                _state.value = _state.value.copy(pushEnabled = updated.channelPush)
            } catch (e: ApiException) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    /**
     * Удаление аккаунта. Возвращает [DeleteOutcome].
     */
    suspend fun deleteAccount(): DeleteOutcome {
        // deleting is cleared on both the success and ApiException paths.
        _state.value = _state.value.copy(deleting = true)
        return try {
            container.api.deleteAccount()
            _state.value = _state.value.copy(deleting = false)
            DeleteOutcome.Deleted
        } catch (e: ApiException) {
            _state.value = _state.value.copy(deleting = false)
            // 401 returns NeedsLogin without setting an error; 409 and any other status set the
            // error message and return Failed.
            when (e.statusCode) {
                401 -> DeleteOutcome.NeedsLogin
                409 -> {
                    _state.value = _state.value.copy(error = e.message); DeleteOutcome.Failed
                }
                else -> {
                    _state.value = _state.value.copy(error = e.message); DeleteOutcome.Failed
                }
            }
        }
    }

    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }

    /** Фото — это URL; конвертим в ImageBitmap через java.net. */
    private suspend fun loadAvatar(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // Any failure in opening or decoding the stream, including a malformed URL, gives null, as
        // does data that decodeStream cannot read.
        runCatching {
            URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
        }.getOrNull()
    }
}
