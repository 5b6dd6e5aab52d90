/*
 * Holds one parsed transaction: source, amount, optional merchant and card digits, timestamp and
 * raw text.
 */
package com.bradatra.dietafinanceira

data class ParsedTransaction(
    val source: String,
    val amount: Double,
    val merchant: String?,
    val cardLastDigits: String?,
    val transactionAtEpochMillis: Long,
    val rawNotification: String,
)
