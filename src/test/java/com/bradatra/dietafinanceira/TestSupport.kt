package com.bradatra.dietafinanceira

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.network.ApiClient
import com.bradatra.dietafinanceira.service.NotificationListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import stubs.BackendStub
import stubs.GoogleSignInStub

// Shared set-up for the tests: the app, the backend stand-in, a session, a posted notification.

internal val app: DietaFinanceiraApp get() = ApplicationProvider.getApplicationContext()

/** Starts the backend stand-in on a free loopback port and points the app at it. */
internal fun startBackend(serverClientId: String = BuildConfig.GOOGLE_SERVER_CLIENT_ID) =
    BackendStub(serverClientId).also { System.setProperty("api.base.url", it.start()) }

internal fun signIn() = runBlocking {
    val idToken = GoogleSignInStub.requestIdToken(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
    SessionStore.save(app, ApiClient.signInWithGoogle(idToken).getString("token"))
}

/** The database instance lives as long as the test JVM, so each test starts from empty tables. */
internal fun clearDatabase() = runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }

/** Hands a notification to the listener service as the system does. */
internal fun postNotification(pkg: String, title: String, text: String, postTime: Long = System.currentTimeMillis()) {
    val notification = Notification.Builder(app, "bank").setContentTitle(title).setContentText(text).build()
    val sbn = StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, postTime)
    Robolectric.setupService(NotificationListener::class.java).onNotificationPosted(sbn)
}

/** Waits for what another thread does, such as the listener's outbox insert. */
internal fun <T : Any> await(block: () -> T?): T {
    repeat(100) { block()?.let { return it }; Thread.sleep(50) }
    error("timed out")
}

/** Waits for a screen to show the text, such as a reply from the backend. */
internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
