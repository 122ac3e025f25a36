/*
 * Hosts the whole Compose UI in one activity and switches between sign-in and the home screen on a
 * saved authorized flag. Links that open or reach the activity go to the activity-scoped login
 * view model, whose authorized flow sets the flag. A logout from home clears the flag and bumps a
 * counter that keys fresh home and profile view models. On every resume the home view model may
 * refresh, and the login view model is told that no redirect came. Starting the tunnel may first
 * wait on a system VPN consent screen, while the built config is parked in state.
 */
package com.zenronix.connectapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenronix.connectapp.data.auth.TelegramAuth
import com.zenronix.connectapp.data.vpn.VpnController
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.ui.AppContainer
import com.zenronix.connectapp.ui.components.AppBackground
import com.zenronix.connectapp.ui.home.HomeScreen
import com.zenronix.connectapp.ui.home.HomeViewModel
import com.zenronix.connectapp.ui.login.LoginScreen
import com.zenronix.connectapp.ui.login.LoginViewModel
import com.zenronix.connectapp.ui.profile.ProfileViewModel

/**
 * Точка входа: экран входа без сохранённого токена, главный экран с ним. Собирает контейнер,
 * view model'и, deep-link возвраты входа и запуск туннеля.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy because property initializers run in the constructor, before the activity has a base
     * context; the first use comes from onCreate or composition.
     */
    private val container by lazy { AppContainer.get(this) }
    /**
     * One factory serves all three view model types: viewModelFactory picks the initializer that
     * matches the requested class, and each one gets the same container.
     */
    private val factory by lazy {
        viewModelFactory {
            initializer { LoginViewModel(container) }
            initializer { HomeViewModel(container) }
            initializer { ProfileViewModel(container) }
        }
    }
    /**
     * Scoped to the activity, so the same instance survives recreation and is shared by onCreate,
     * onNewIntent and every composable; a redirect handled before setContent is therefore seen by
     * the UI.
     */
    private val loginViewModel: LoginViewModel by viewModels { factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TelegramAuth.init(this)
        // A recreated activity has already handled the link it was started with.
        if (savedInstanceState == null) intent?.data?.let(loginViewModel::onRedirect)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so intent now returns this link instead of the one the
        // activity was started with.
        setIntent(intent)
        // A running activity gets each new link only here, so it is passed on without the
        // saved-state check. The platform calls this before onResume, so the redirect reaches the
        // view model ahead of onResumedWithoutRedirect.
        intent.data?.let(loginViewModel::onRedirect)
    }

    @Composable
    private fun App() {
        // Saved across recreation. The stored token is read only on first composition; after that
        // the value changes only through the login flow and the logout callback.
        var authorized by rememberSaveable { mutableStateOf(container.tokenStore.jwt != null) }
        // Each sign-in gets view models of its own, so no state of the previous account stays.
        var signIn by rememberSaveable { mutableStateOf(0) }
        // Home's view model is created only once a token is stored: it loads the subscription
        // as soon as it exists.
        val homeViewModel: HomeViewModel? = if (authorized) viewModel(key = "home$signIn", factory = factory) else null
        // Launcher for the Google sign-in sender; its result code and data go back to the login
        // view model together with this activity.
        val googleDialog = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            loginViewModel.onGoogleResult(this, it.resultCode, it.data)
        }
        // Keyed on the activity-scoped view model, so it starts once per composition. collect
        // never returns, which is why each flow gets an effect of its own.
        LaunchedEffect(loginViewModel) {
            // Only ever sets the flag to true; setting it back to false is left to the logout
            // callback.
            loginViewModel.authorized.collect(LoginAuthorizedCollector { authorized = true })
        }
        LaunchedEffect(loginViewModel) {
            // Each value the flow emits is handled with access to both the view model and the
            // googleDialog launcher.
            loginViewModel.googleUi.collect(GoogleSignInCollector(loginViewModel, googleDialog))
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Also keyed on the home view model, so after a sign-in or logout the observer is rebuilt
        // around the current instance instead of a stale one. While signed out, the home refresh
        // is skipped by the null check.
        DisposableEffect(lifecycleOwner, homeViewModel) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    homeViewModel?.refreshIfStale()
                    loginViewModel.onResumedWithoutRedirect()
                }
            }
            // A newly added observer is brought up to the current state. Registering while resumed
            // therefore delivers ON_RESUME at once, so each re-registration also runs both calls.
            lifecycleOwner.lifecycle.addObserver(observer)
            // Returned as the effect's disposal result and given the same owner and observer that
            // were added.
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }
        // Logout resets the flag and bumps the counter together, so the next sign-in uses home1
        // and profile1 instead of home0 and profile0 and gets new view models.
        if (homeViewModel != null) Home(homeViewModel, "profile$signIn", onLoggedOut = { authorized = false; signIn++ }) else Login()
    }

    @Composable
    private fun Login() {
        val state by loginViewModel.state.collectAsState()
        // For Telegram the view model is told first and the login is started here. The other
        // providers are started inside the view model with this activity.
        LoginScreen(
            loading = state.loading,
            onTelegram = {
                loginViewModel.onTelegramStarted()
                TelegramAuth.startLogin(this)
            },
            onApple = { loginViewModel.onAppleClicked(this) },
            onGoogle = { loginViewModel.onGoogleClicked(this) },
            onYandex = { loginViewModel.onYandexClicked(this) },
            onServiceLogin = loginViewModel::serviceLogin,
        )
        // The dialog stays while error is non-null. Both an outside tap and Ок call dismissError,
        // which is what removes it.
        state.error?.let { message ->
            AlertDialog(
                onDismissRequest = loginViewModel::dismissError,
                confirmButton = { TextButton(onClick = loginViewModel::dismissError) { Text("Ок") } },
                title = { Text("Ошибка") },
                text = { Text(message) },
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Home(homeViewModel: HomeViewModel, profileKey: String, onLoggedOut: () -> Unit) {
        // Keyed by profileKey from App, so a new sign-in gets a new profile view model alongside
        // the new home one.
        val profileViewModel: ProfileViewModel = viewModel(key = profileKey, factory = factory)
        // Kept as State instead of a delegate, so onToggle and the sheets read the value at the
        // moment they run, not the one captured at composition.
        val state = homeViewModel.state.collectAsState()
        val profileState = profileViewModel.state.collectAsState()
        // Plain remember, so open sheets close if the activity is recreated.
        val showRouting = remember { mutableStateOf(false) }
        val showServers = remember { mutableStateOf(false) }
        val showProfile = remember { mutableStateOf(false) }
        // The config waiting for the user's VPN consent.
        val pendingConfig = remember { mutableStateOf<String?>(null) }
        // Launcher for the VPN consent screen; its result decides whether the parked config is
        // started.
        val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val config = pendingConfig.value
            // Cleared before acting, so the same config never starts twice. A null config takes
            // the denied branch, even when the result is RESULT_OK.
            pendingConfig.value = null
            if (result.resultCode == Activity.RESULT_OK && config != null) startTunnel(homeViewModel, config)
            else homeViewModel.onVpnPermissionDenied()
        }
        // onEnter runs once per home view model, then collect suspends for as long as this
        // composable stays. A logout emission calls onLoggedOut, which swaps App to Login and so
        // ends this effect.
        LaunchedEffect(homeViewModel) {
            homeViewModel.onEnter()
            homeViewModel.loggedOut.collect(AuthorizedLogoutCollector(onLoggedOut))
        }

        HomeScreen(
            state = state.value,
            onOpenRouting = { showRouting.value = true },
            onOpenServers = { showServers.value = true },
            onToggle = {
                val status = state.value.status
                if (status is VpnStatus.Connected || status is VpnStatus.Connecting) {
                    // Connecting counts as running, so a tap in the middle of connecting stops the
                    // tunnel instead of starting a second one.
                    homeViewModel.stop(this)
                } else {
                    // When buildConfigOrNull returns null, nothing is started here.
                    homeViewModel.buildConfigOrNull(this)?.let { config ->
                        val consent = VpnController.prepareIntent(this)
                        // With no consent intent, the tunnel starts at once. Otherwise the config
                        // is parked and the consent screen launched, and its result continues the
                        // flow in vpnConsent.
                        if (consent == null) {
                            startTunnel(homeViewModel, config)
                        } else {
                            // Set before launch so the result callback finds it.
                            pendingConfig.value = config
                            vpnConsent.launch(consent)
                        }
                    }
                }
            },
            onOpenProfile = {
                showProfile.value = true
                profileViewModel.load()
            },
            onDismissError = homeViewModel::dismissError,
            onRetrySubscription = homeViewModel::refresh,
        )

        // Each sheet is composed only while its flag is true. The routing and servers sheets get
        // the gradient background; the profile sheet does not.
        Sheet(showRouting) { AppBackground { with(AuthorizedRoutingSheet(homeViewModel, this@MainActivity, state, showRouting)) { invoke() } } }
        Sheet(showServers) { AppBackground { with(AuthorizedServersSheet(homeViewModel, this@MainActivity, state, showServers)) { invoke() } } }
        Sheet(showProfile) { with(AuthorizedProfileSheet(profileViewModel, homeViewModel, profileState, showProfile)) { invoke() } }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Sheet(shown: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
        // Dismissal sets the flag to false, which drops the sheet from composition on the next
        // pass.
        if (shown.value) ModalBottomSheet(onDismissRequest = { shown.value = false }, content = content)
    }

    /**
     * Marks the tunnel as starting before the controller is asked to start it, so the status
     * changes first. Both the direct path and the consent path go through here.
     */
    private fun startTunnel(homeViewModel: HomeViewModel, config: String) {
        homeViewModel.onTunnelStarting()
        VpnController.start(this, config)
    }
}
