/*
 * Runs SyncWorker's doWork directly and checks two things. It uploads unsent device logs once, and
 * it deletes delivered outbox rows older than a cutoff. The test also sends BootReceiver two
 * intents to check what it schedules and whether it asks the listener to rebind. Log rows carry
 * TAG, and BackendStub's received logs are filtered by it, because other code may write logs
 * meanwhile. Each test gets a fresh BackendStub as a field, a test WorkManager and empty tables.
 */
package com.bradatra.dietafinanceira

import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.data.DeviceLog
import com.bradatra.dietafinanceira.data.TransactionOutbox
import com.bradatra.dietafinanceira.receiver.BootReceiver
import com.bradatra.dietafinanceira.workers.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNotificationListenerService
import java.util.concurrent.TimeUnit

// The periodic sync run, and the boot receiver that schedules it.
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val backend = startBackend()
    private val db get() = AppDatabase.getInstance(app)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        clearDatabase()
    }

    @After fun tearDown() = backend.stop()

    private fun sync() = runBlocking { TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().doWork() }

    // Only this test's rows: other code may log in the background.
    private fun log(message: String) = runBlocking { db.deviceLogDao().insert(DeviceLog(level = "INFO", tag = TAG, message = message, createdAtEpochMillis = 1L)) }
    private fun unsent() = runBlocking { db.deviceLogDao().getUnsent() }.filter { it.tag == TAG }
    private fun received() = backend.logs.filter { it.getString("tag") == TAG }.map { it.getString("message") }

    /**
     * Every field is fixed except the delivery time and the failed flag; returns the new row id.
     */
    private fun outbox(deliveredAt: Long?, failed: Boolean = false) = runBlocking {
        db.transactionOutboxDao().insert(TransactionOutbox(source = "nubank", amount = 1.0, merchant = null, cardLastDigits = null,
            transactionAtEpochMillis = 0, rawNotification = "", createdAtEpochMillis = 0, deliveredAtEpochMillis = deliveredAt, failedPermanently = failed))
    }
    /**
     * Ids in ascending order, so the result compares directly with kept in insertion order.
     */
    private fun outboxIds() = runBlocking(Dispatchers.IO) {
        db.query("SELECT id FROM transaction_outbox ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
    }

    @Test
    fun syncUploadsUnsentLogsOnceAndPurgesOldDeliveredRows() {
        signIn()
        log("a"); log("b")
        val day = TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()
        // Delivered eight days ago: the only row this run deletes.
        outbox(now - 8 * day)
        // A row delivered a day ago, one still pending and one failed but never delivered all
        // stay.
        val kept = listOf(outbox(now - day), outbox(null), outbox(null, failed = true))
        assertEquals(Result.success(), sync())
        // Both logs reached BackendStub, in the order they were written.
        assertEquals(listOf("a", "b"), received())
        assertTrue(unsent().isEmpty())
        assertEquals(kept, outboxIds())
        // A second run sends nothing again.
        assertEquals(Result.success(), sync())
        // Nothing new arrives on the second run, since both logs were marked sent.
        assertEquals(listOf("a", "b"), received())
    }

    @Test
    fun syncWithoutSessionRetriesAndKeepsLogsUnsent() {
        // There is no signIn here, so the upload gets 401; the run asks for retry and the log
        // stays unsent.
        log("a")
        assertEquals(Result.retry(), sync())
        assertEquals(listOf("a"), unsent().map { it.message })
    }

    @Test
    fun bootSchedulesSyncAndForwardAndRebindsOtherActionsDoNothing() {
        // Looks up unique work by name in the test WorkManager; get blocks on the returned future.
        val work = { name: String -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get() }
        // SCREEN_ON isn't handled: nothing is scheduled and no rebind is requested.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(work("sync_worker").isEmpty() && work("forward_worker").isEmpty())
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount())

        // BOOT_COMPLETED enqueues both unique work names and requests one listener rebind.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val sync = work("sync_worker").single()
        // Sync repeats every 6 hours and only runs with a connected network.
        assertEquals(TimeUnit.HOURS.toMillis(6), sync.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, sync.constraints.requiredNetworkType)
        // Only the presence of the forward work is checked.
        assertEquals(1, work("forward_worker").size)
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    private companion object { const val TAG = "SyncTest" }
}
