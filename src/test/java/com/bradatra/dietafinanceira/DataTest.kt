/*
 * Checks two things against the one AppDatabase instance, which clearDatabase empties before each
 * test. The first is the order and filtering of the transaction outbox's pending query. The second
 * is that DeviceLogger, once the app has started, writes its entries into the device log table as
 * unsent.
 */
package com.bradatra.dietafinanceira

import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.data.TransactionOutbox
import com.bradatra.dietafinanceira.logging.DeviceLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The Room outbox and device log, through AppDatabase.getInstance; SyncTest covers the purge.
@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * A getter, so each use calls getInstance again instead of keeping a reference.
     */
    private val db get() = AppDatabase.getInstance(app)
    private val dao get() = db.transactionOutboxDao()

    @Before fun setUp() = clearDatabase()

    /**
     * Every field is fixed except the transaction time, the delivery time and the failed flag;
     * insert returns the new row's id.
     */
    private fun row(at: Long, delivered: Long? = null, failed: Boolean = false) =
        TransactionOutbox(0, "nubank", 1.0, null, null, at, "x", 0, delivered, 0, failed)

    /**
     * Rows are inserted at 3000, 1000 and 2000, so the expected order can only come from sorting
     * by transaction time, not by id.
     */
    @Test fun pendingIsOldestTransactionFirstUntilDeliveredOrFailed() = runBlocking {
        val late = dao.insert(row(3_000))
        val early = dao.insert(row(1_000))
        val mid = dao.insert(row(2_000))
        assertEquals(listOf(early, mid, late), dao.getPending().map { it.id })
        dao.markDelivered(early, 5_000)
        // One row is delivered and one is failed permanently; each excludes its row on its own,
        // which leaves only mid pending.
        dao.markFailedPermanently(late)
        assertEquals(listOf(mid), dao.getPending().map { it.id })
    }

    @Test fun loggerWritesToDeviceLogsOnceAppStarted() {
        // A context left by an earlier test must not stand in for this app's onCreate.
        DeviceLogger.appContext = null
        app.onCreate()
        DeviceLogger.info("DataTest", "logged after start")
        // The write isn't waited for here, so await polls getUnsent up to 100 times, 50 ms apart,
        // until the message shows up.
        val log = await { runBlocking { db.deviceLogDao().getUnsent() }.find { it.message == "logged after start" } }
        // A new entry is stored with sent false.
        assertEquals(listOf("INFO", "DataTest", false), listOf(log.level, log.tag, log.sent))
    }
}
