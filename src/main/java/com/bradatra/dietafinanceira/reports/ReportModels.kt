package com.bradatra.dietafinanceira.reports

import org.json.JSONObject

/**
 * Parses a transaction row from a JSON object.
 *
 * A merchant that is blank or the literal "null" is treated as absent.
 */
internal fun parseTransactionRow(json: JSONObject): TransactionRow {
    return TransactionRow(
        id = json.optLong("id"),
        source = json.optString("source"),
        amount = json.optDouble("amount"),
        merchant = json.optString("merchant").takeIf { it.isNotBlank() && it != "null" },
        transactionAt = json.optString("transaction_at")
    )
}
