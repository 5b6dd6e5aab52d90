package com.bradatra.dietafinanceira.reports

/** Transaction row used by the reports. */
internal data class TransactionRow(
    val id: Long,
    val source: String,
    val amount: Double,
    val merchant: String?,
    val transactionAt: String
)
