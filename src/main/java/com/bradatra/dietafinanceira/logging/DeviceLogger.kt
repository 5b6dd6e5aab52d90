/*
 * Sends each log line to logcat at once and also stores it as a DeviceLog row on a background IO
 * coroutine. Rows are only stored once callers have set appContext.
 */
package com.bradatra.dietafinanceira.logging

import android.content.Context
import android.util.Log
import com.bradatra.dietafinanceira.data.AppDatabase
import com.bradatra.dietafinanceira.data.DeviceLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DeviceLogger {

    @Volatile
    var appContext: Context? = null

    /**
     * SupervisorJob keeps one failed database insert from cancelling later log writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun info(tag: String, message: String) = write("INFO", Log.INFO, tag, message)
    fun warn(tag: String, message: String) = write("WARN", Log.WARN, tag, message)
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        // The throwable's message is appended after a colon; its stack trace is not kept.
        val fullMessage = if (throwable != null) "$message: ${throwable.message}" else message
        write("ERROR", Log.ERROR, tag, fullMessage)
    }

    private fun write(level: String, androidLevel: Int, tag: String, message: String) {
        Log.println(androidLevel, tag, message)
        // Persisted only once an app context has been set
        scope.launch {
            // appContext is read when the coroutine runs, not when write is called.
            val context = appContext ?: return@launch
            AppDatabase.getInstance(context).deviceLogDao().insert(
                DeviceLog(level = level, tag = tag, message = message, createdAtEpochMillis = System.currentTimeMillis())
            )
        }
    }
}
