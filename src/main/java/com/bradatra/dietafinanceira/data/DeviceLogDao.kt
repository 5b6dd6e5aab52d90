/*
 * Room access to device logs: insert one row, fetch rows not yet sent, and flag a batch of ids as
 * sent.
 */
package com.bradatra.dietafinanceira.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DeviceLogDao {
    @Insert
    suspend fun insert(log: DeviceLog)

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM device_logs WHERE sent = 0 ORDER BY createdAtEpochMillis ASC")
    suspend fun getUnsent(): List<DeviceLog>

    @Query("UPDATE device_logs SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)
}
