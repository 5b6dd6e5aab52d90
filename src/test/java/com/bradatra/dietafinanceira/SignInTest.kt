/*
 * Taps the sign-in button on MainActivity with no stored session and checks both outcomes. A
 * BackendStub built with the app's client id accepts the ID token, and one built with another id
 * refuses it. The server starts inside each test because the audience it accepts differs per test,
 * so tearDown stops it only if one was started.
 */
package com.bradatra.dietafinanceira

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import java.util.Date

// The sign-in screen exchanges the stand-in's Google ID token for a backend session.
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until a test starts one, hence the safe call in tearDown.
     */
    private var backend: BackendStub? = null

    @Before fun setUp() { WorkManagerTestInitHelper.initializeTestWorkManager(app) }

    @After fun tearDown() { backend?.stop() }

    // Starts the backend and the launcher activity with no token, then taps the sign-in button.
    private fun signInThroughScreen(serverClientId: String) {
        // BackendStub accepts an ID token only if its aud claim equals this id.
        backend = startBackend(serverClientId)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Entrar com Google").performClick()
    }

    @Test
    fun signInStoresAcceptedTokenAndShowsMainScreens() {
        signInThroughScreen(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
        // Relatórios shows only once the main screens replace the sign-in screen.
        compose.waitForText("Relatórios")
        // The stored token is a session the backend knows.
        assertEquals(0, runBlocking { ApiClient.dailyTotal(app, Date()) }.getInt("count"))
    }

    @Test
    fun refusedTokenShowsBackendErrorAndStoresNothing() {
        // The ID token's aud won't match this, so BackendStub answers 401 invalid Google ID token.
        signInThroughScreen("another-client")
        compose.waitForText("invalid Google ID token")
        compose.onNodeWithText("Entrar com Google").assertExists()
        // A refused sign-in leaves no token in SessionStore.
        assertNull(SessionStore.token(app))
    }
}
