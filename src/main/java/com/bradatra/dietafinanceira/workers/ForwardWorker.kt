/*
 * Forwards queued transactions from a local outbox table to the server as background work.
 * enqueueOneShot schedules one unique run that waits for a network connection. doWork reads the
 * pending rows, converts each to a ParsedTransaction and posts it. A row is marked delivered on
 * success. On failure its attempt count is raised, and it is given up after a 400 response or its
 * tenth API failure. Any failure that may still succeed later makes the run return retry, so
 * WorkManager reschedules it with exponential backoff.
 */
package com.bradatra.dietafinanceira.workers

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.bradatra.dietafinanceira.ParsedTransaction
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.data.TransactionOutbox
import com.bradatra.dietafinanceira.logging.DeviceLogger
import com.bradatra.dietafinanceira.network.ApiClient
import com.bradatra.dietafinanceira.network.ApiException

import java.util.concurrent.TimeUnit

private const val MAX_ATTEMPTS = 10
private const val TAG = "ForwardWorker"

class ForwardWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val dao = AppDatabase.getInstance(applicationContext).transactionOutboxDao()
        val pending = dao.getPending()
        
        if (pending.isEmpty()) {
            return Result.success()
        }

        // A single flag covers the whole batch: one retryable row makes the entire run return
        // retry.
        var hasRetryableError = false

        for (row in pending) {
            try {
                val parsed = row.toParsedTransaction()

                ApiClient.postTransaction(applicationContext, parsed)
                dao.markDelivered(row.id, System.currentTimeMillis())
            } catch (e: ApiException) {
                // attemptCount is the value read before incrementAttempt, hence the + 1: a row
                // read with 9 attempts reaches 10 here and is given up.
                dao.incrementAttempt(row.id)
                val isFinal4xx = e.status == 400
                // A 400 response or too many attempts means the row will never be accepted
                if (isFinal4xx || row.attemptCount + 1 >= MAX_ATTEMPTS) {
                    DeviceLogger.error(TAG, "Giving up on outbox row ${row.id} after HTTP ${e.status}", e)
                    dao.markFailedPermanently(row.id)
                } else {
                    hasRetryableError = true
                }
            } catch (e: Exception) {
                // Non-API failures raise the count but are never checked against MAX_ATTEMPTS, so
                // they always request a retry.
                dao.incrementAttempt(row.id)
                DeviceLogger.warn(TAG, "Transient failure forwarding outbox row ${row.id}: ${e.message}")
                hasRetryableError = true
            }
        }

        return if (hasRetryableError) Result.retry() else Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "forward_worker"

        fun enqueueOneShot(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(ForwardWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
                .addTag(UNIQUE_WORK_NAME)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}

/**
 * The arguments are positional, so their order must match ParsedTransaction's constructor.
 */
private fun TransactionOutbox.toParsedTransaction(): ParsedTransaction =
    ParsedTransaction(
        source,
        amount,
        merchant,
        cardLastDigits,
        transactionAtEpochMillis,
        rawNotification
    )
