/*
 * Room queries that drive the outbox lifecycle: rows are inserted, read back oldest transaction
 * first while pending, then either stamped delivered or flagged permanently failed, with attempts
 * counted along the way.
 */
package com.bradatra.dietafinanceira.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TransactionOutboxDao {
    /**
     * With IGNORE, a conflicting insert is skipped and Room returns -1 instead of the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: TransactionOutbox): Long

    @Query("""
        SELECT * FROM transaction_outbox
        WHERE deliveredAtEpochMillis IS NULL AND failedPermanently = 0
        ORDER BY transactionAtEpochMillis ASC
    """)
    suspend fun getPending(): List<TransactionOutbox>

    @Query("UPDATE transaction_outbox SET deliveredAtEpochMillis = :deliveredAt WHERE id = :id")
    suspend fun markDelivered(id: Long, deliveredAt: Long)

    @Query("UPDATE transaction_outbox SET attemptCount = attemptCount + 1 WHERE id = :id")
    suspend fun incrementAttempt(id: Long)

    @Query("UPDATE transaction_outbox SET failedPermanently = 1 WHERE id = :id")
    suspend fun markFailedPermanently(id: Long)

    /**
     * Only delivered rows are deleted, so pending and permanently failed rows stay however old.
     */
    @Query("""
        DELETE FROM transaction_outbox
        WHERE deliveredAtEpochMillis IS NOT NULL
        AND deliveredAtEpochMillis < :cutoff
    """)
    suspend fun purgeDeliveredOlderThan(cutoff: Long)
}
