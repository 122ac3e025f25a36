package com.zenronix.connectapp

import android.content.IntentSender
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.zenronix.connectapp.ui.login.LoginViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector del IntentSender que produce One-Tap. La función `emit`
 * avisa al ViewModel de que la UI de Google se muestra, lanza el intent
 * y retorna sin esperar el ActivityResult.
 */
internal class GoogleSignInCollector(
    private val viewModel: LoginViewModel,
    private val googleDialog: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : FlowCollector<IntentSender> {
    override suspend fun emit(value: IntentSender) {
        // Notify the ViewModel first: launch returns at once, and the sign-in result arrives later
        // through the launcher callback, not here.
        viewModel.onGoogleUiShown()
        // Wraps the IntentSender so the launcher can start it.
        googleDialog.launch(IntentSenderRequest.Builder(value).build())
    }
}
