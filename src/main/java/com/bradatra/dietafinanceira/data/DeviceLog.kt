package com.bradatra.dietafinanceira.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A log line kept on the device until SyncWorker uploads it.
 */
@Entity(tableName = "device_logs")
data class DeviceLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val level: String,
    val tag: String,
    val message: String,
    val createdAtEpochMillis: Long,
    val sent: Boolean = false
)
