/*
 * Runs ForwardWorker's doWork directly over outbox rows, then checks whether each row was
 * delivered, given up or left for another try. Each test gets a fresh BackendStub and empty
 * tables. Calling signIn or not decides whether the worker's requests carry a session that
 * BackendStub accepts. apiClientErrorPaths then drives ApiClient into its failure cases, using a
 * closed port and a bare HttpServer. It overwrites the api.base.url system property, which setUp
 * sets again for the next test.
 */
package com.bradatra.dietafinanceira

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.data.TransactionOutbox
import com.bradatra.dietafinanceira.network.ApiClient
import com.bradatra.dietafinanceira.network.ApiException
import com.bradatra.dietafinanceira.workers.ForwardWorker
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.json.JSONException
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.ServerSocket
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// Forwarding the outbox, and ApiClient's error paths.
@RunWith(RobolectricTestRunner::class)
class ForwardTest {
    private val db get() = AppDatabase.getInstance(app)
    private val dao get() = db.transactionOutboxDao()
    /**
     * Replaced in setUp and stopped in tearDown, so each test has its own server with no sessions
     * and no transactions.
     */
    private lateinit var backend: stubs.BackendStub

    @Before fun setUp() {
        clearDatabase()
        backend = startBackend()
    }

    @After fun tearDown() = backend.stop()

    /**
     * Defaults to now, no attempts and no merchant; returns the row id that state reads back.
     */
    private fun insert(amount: Double, at: Long = System.currentTimeMillis(), attempts: Int = 0, merchant: String? = null) =
        runBlocking { dao.insert(TransactionOutbox(0, "nubank", amount, merchant, null, at, "raw", 0, attemptCount = attempts)) }

    /**
     * Calls doWork once on the test thread, with no WorkManager scheduling or constraints
     * involved.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder.from(app, ForwardWorker::class.java).build().doWork() }

    // delivered, failed permanently, attempts
    private fun state(id: Long) = db.query("SELECT deliveredAtEpochMillis IS NOT NULL, failedPermanently, attemptCount" +
        " FROM transaction_outbox WHERE id = ?", arrayOf(id)).use { it.moveToFirst(); listOf(it.getInt(0) == 1, it.getInt(1) == 1, it.getInt(2)) }

    @Test fun pendingRowsArePostedOldestFirstAndMarkedDelivered() {
        signIn()
        // Noon today in local time keeps both transactions (noon and 13:00) on the one local date
        // that dailyDetail asks for, since BackendStub groups days by the system zone.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The later transaction is inserted first, so outbox id order is the reverse of
        // transaction time order.
        val later = insert(20.0, noon + 3_600_000, merchant = "Later")
        val earlier = insert(12.5, noon, merchant = "Earlier")
        assertEquals(Result.success(), run())
        // Both rows end delivered and not failed, and attemptCount stays 0 after a first-try
        // success.
        assertEquals(List(2) { listOf(true, false, 0) }, listOf(later, earlier).map(::state))
        val rows = runBlocking { ApiClient.dailyDetail(app, Date(noon)) }.let { a -> List(a.length()) { a.getJSONObject(it) } }
        // BackendStub sorts detail rows by transaction time, so this check alone can't show the
        // order in which they were sent.
        assertEquals(listOf("Earlier" to 12.5, "Later" to 20.0), rows.map { it.getString("merchant") to it.getDouble("amount") })
        // The backend numbers rows as they arrive: the earlier transaction went first.
        assertEquals(rows.sortedBy { it.getLong("id") }, rows)
    }

    @Test fun rejectedRowIsGivenUpAndRunSucceeds() {
        signIn()
        // BackendStub answers 400 to an amount that isn't above zero.
        val id = insert(0.0)
        assertEquals(Result.success(), run())
        // One attempt, then failed permanently: the rejected row isn't kept for retry, and the run
        // still reports success.
        assertEquals(listOf(false, true, 1), state(id))
    }

    @Test fun otherFailuresRetryUntilTheTenthAttempt() {
        // No session token: ApiException 401 for every row.
        val fresh = insert(1.0)
        // Nine earlier attempts, so this run's failure is the row's tenth.
        val worn = insert(2.0, attempts = 9)
        // With the fresh row still pending after its failure, the run returns retry.
        assertEquals(Result.retry(), run())
        assertEquals(listOf(false, false, 1), state(fresh))
        // The tenth failure marks the row failed permanently instead of leaving it pending.
        assertEquals(listOf(false, true, 10), state(worn))
    }

    @Test fun apiClientErrorPaths() {
        // No token fails before any request: a request to a closed port would throw ConnectException.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("api.base.url", "http://127.0.0.1:$closed")
        val noToken = assertThrows(ApiException::class.java) { runBlocking { ApiClient.dailyTotal(app, Date()) } }
        assertEquals(401, noToken.status)

        // A non-2xx reply carries the server's "error" message (SignInTest), or "HTTP <code>" without one.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The root context answers every other path, /api/auth/google included, with 500 and
            // no body at all (length -1).
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            // A 2xx reply that isn't JSON, and one cut off before its declared length.
            createContext("/api/reports/daily") { it.sendResponseHeaders(200, 6); it.responseBody.write("<html>".toByteArray()); it.close() }
            // Declares 100 bytes but sends 1, so the client's read ends early.
            createContext("/api/reports/weekly") { it.sendResponseHeaders(200, 100); it.responseBody.write("{".toByteArray()); it.close() }
            start()
        }
        try {
            // Replaces BackendStub's address for the rest of this test only.
            System.setProperty("api.base.url", "http://127.0.0.1:${server.address.port}")
            // The 500 has no JSON error field, so the message falls back to HTTP 500.
            val bare = assertThrows(ApiException::class.java) { runBlocking { ApiClient.signInWithGoogle("x") } }
            assertEquals(500 to "HTTP 500", bare.status to bare.message)
            // Both fail the call rather than leave it waiting forever.
            SessionStore.save(app, "token")
            // Each call runs on a pool thread, and its future is waited on for at most 10 seconds,
            // so a hung read fails the test with a TimeoutException instead of blocking it.
            // runCatching keeps only the exception, and null would mean the call returned.
            val failures = listOf<suspend () -> Any>({ ApiClient.dailyTotal(app, Date()) }, { ApiClient.weeklyTotals(app, Date()) })
                .map { call -> CompletableFuture.supplyAsync { runCatching { runBlocking { call() } }.exceptionOrNull() } }
                .map { it.get(10, TimeUnit.SECONDS)?.javaClass }
            // Daily gets text that isn't JSON, and weekly gets a truncated body.
            assertEquals(listOf(JSONException::class.java, ProtocolException::class.java), failures)
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the port bound.
            server.stop(0)
        }
    }
}
