package com.bradatra.dietafinanceira.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.network.ApiClient

import java.util.concurrent.TimeUnit

/**
 * Uploads unsent device logs and purges delivered outbox rows older than 7 days.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        db.transactionOutboxDao().purgeDeliveredOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        val logDao = db.deviceLogDao()
        val logs = logDao.getUnsent()
        if (logs.isNotEmpty()) {
            // Any failure, including a 401 without a session token, leaves the logs unsent.
            try {
                ApiClient.postDeviceLogs(applicationContext, logs)
            } catch (e: Exception) {
                return Result.retry()
            }
            logDao.markSent(logs.map { it.id })
        }
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "sync_worker"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // KEEP leaves the existing schedule in place, so rescheduling on boot does not reset it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
