/*
 * Base for Robolectric UI tests that start MainActivity against one BackendServer per JVM.
 * TestBackend starts the server lazily and publishes its base URL as a system property. Before
 * each test the AppContainer singleton and the VPN status are reset, so every test builds a fresh
 * container from that URL. Helpers sign in through the real API, launch the activity, and poll the
 * Compose tree or the main looper.
 */
package com.zenronix.connectapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenronix.connectapp.data.vpn.VpnStateStore
import com.zenronix.connectapp.domain.VpnStatus
import com.zenronix.connectapp.stubs.backend.BackendServer
import com.zenronix.connectapp.ui.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One backend replacement per test JVM; ApiClient reads its address once. */
object TestBackend {
    /**
     * The property is set inside the lazy initialiser, so it exists before any container is built,
     * provided backend is read first.
     */
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("connectapp.api.baseUrl", it.baseUrl) }
    }
}

/** Base of the tests that run the app from MainActivity against the backend replacement. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected val backend get() = TestBackend.server
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val container: AppContainer get() = AppContainer.get(context)

    @Before
    fun resetApp() {
        // Reading backend here starts the server and sets the property before this test creates a
        // container.
        backend
        // The container outlives Robolectric's application between tests.
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Resets the VPN status so that a status left by an earlier test does not carry over.
        VpnStateStore.update(VpnStatus.Disconnected)
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Stores a token of the service account, as a finished sign-in would; returns its user id. */
    protected fun signedIn(email: String = "demo@connect.example", password: String = "demo-pass-2024"): Int {
        container.tokenStore.jwt = runBlocking { container.api.loginService(email, password) }
        // The id is looked up on the server by identity; !! fails the test if no such account
        // exists.
        return backend.userByIdentity("service", email)!!.id
    }

    protected fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the main looper until [done] holds, with no screen collecting meanwhile. */
    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Advances the paused main looper 10 ms at a time until done holds or 10 s pass; the final
        // idle runs whatever is still queued.
        while (!done() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
