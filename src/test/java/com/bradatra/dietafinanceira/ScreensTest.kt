/*
 * Launches MainActivity against BackendStub and checks, through Compose semantics, the reports,
 * the navigation bar and the notification permission screen. The compose rule is empty, so
 * ActivityScenario launches the activity. Text that depends on a backend reply is awaited with
 * waitForText. Each test instance starts its own BackendStub as a field, which points api.base.url
 * at it before the test runs. setUp gives WorkManager a test instance before any activity starts.
 */
package com.bradatra.dietafinanceira

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.network.ApiClient
import com.bradatra.dietafinanceira.service.NotificationListener
import com.bradatra.dietafinanceira.ui.formatBrl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The launcher activity's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started at construction, and JUnit makes a new instance per test, so each test gets a fresh
     * server.
     */
    private val backend = startBackend()

    @Before fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app)
    @After fun tearDown() = backend.stop()

    @Test fun reportsShowTodayTheWeekAndTopExpenses() {
        signIn()
        val now = System.currentTimeMillis()
        // Two days earlier falls on a different local date than now, so it counts toward the week
        // but not toward today.
        val twoDaysAgo = now - 2 * 86_400_000L
        runBlocking {
            // These are posted straight to BackendStub, skipping the outbox and ForwardWorker.
            ApiClient.postTransaction(app, ParsedTransaction("itau", 30.0, "Mercado", null, now, "raw"))
            ApiClient.postTransaction(app, ParsedTransaction("nubank", 12.5, "Padaria", null, now - 1000, "raw"))
            ApiClient.postTransaction(app, ParsedTransaction("inter", 100.0, "Loja", null, twoDaysAgo, "raw"))
        }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Hoje")
        // 30.0 + 12.5 = 42.5, the two purchases dated today.
        compose.onNodeWithText("${formatBrl(42.5)} em 2 compras").assertExists()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Dates print as yyyy-MM-dd, the same form as the LocalDate strings that BackendStub
        // returns for each day.
        compose.onNodeWithText("${day.format(Date(now))}: ${formatBrl(42.5)}").assertExists()
        compose.onNodeWithText("${day.format(Date(twoDaysAgo))}: ${formatBrl(100.0)}").assertExists()
        // Today's purchases by time, then the week's top expenses, largest first.
        val rows = compose.onAllNodes(hasText(" — ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Each row reads bank display name, merchant and amount, with the source id shown as the
        // bank's name (itau as Itaú).
        val padaria = "Nubank — Padaria — ${formatBrl(12.5)}"
        val mercado = "Itaú — Mercado — ${formatBrl(30.0)}"
        // Today's list comes first: Padaria, 1 s earlier, before Mercado. Then the top expenses
        // follow, 100, 30 and 12.5.
        assertEquals(listOf(padaria, mercado, "Banco Inter — Loja — ${formatBrl(100.0)}", mercado, padaria), rows)
    }

    @Test fun aRefusedSessionShowsTheBackendsMessage() {
        // BackendStub knows no session called expired, so it answers 401 with the error not
        // authenticated.
        SessionStore.save(app, "expired")
        ActivityScenario.launch(MainActivity::class.java)
        // The screen shows the error text from the reply body.
        compose.waitForText("not authenticated")
    }

    @Test fun theNavigationBarSwitchesScreens() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Apps").performClick()
        compose.onNodeWithText("Apps detectados").assertExists()
        compose.onNodeWithText("Permissão").performClick()
        compose.onNodeWithText("Permissão de notificações").assertExists()
        // The Apps screen's heading is gone after the switch.
        compose.onNodeWithText("Apps detectados").assertDoesNotExist()
        // The bar itself stays, and its Relatórios label is still there.
        compose.onNodeWithText("Relatórios", useUnmergedTree = true).assertExists()
    }

    @Test fun permissionScreenTellsGrantedAndOpensListenerSettings() {
        signIn()
        // use closes this first scenario before the second launch.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Permissão").performClick()
            compose.onNodeWithText("Conceder acesso a notificações").performClick()
            // Robolectric records the started intent instead of opening settings, and its action
            // must be the notification listener settings.
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
        val listener = ComponentName(app, NotificationListener::class.java).flattenToString()
        // The system keeps granted listeners as flattened component names in this secure setting,
        // so the next launch finds this app's listener there.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Permissão").performClick()
        // With access granted, the button reads Revisar permissão.
        compose.onNodeWithText("Revisar permissão").assertExists()
    }
}
