/*
 * Room entity for one captured card transaction awaiting delivery; a row stays pending while
 * deliveredAtEpochMillis is null and failedPermanently is false, and attemptCount counts tries.
 */
package com.bradatra.dietafinanceira.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transaction_outbox")
data class TransactionOutbox(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val source: String,
    val amount: Double,
    val merchant: String?,
    val cardLastDigits: String?,
    val transactionAtEpochMillis: Long,
    val rawNotification: String,
    val createdAtEpochMillis: Long,
    val deliveredAtEpochMillis: Long? = null,
    val attemptCount: Int = 0,
    val failedPermanently: Boolean = false
)
