/*
 * Turns a Nubank notification into a ParsedTransaction when its joined title and text mention a
 * purchase or approval and contain a BRL amount; otherwise it returns null.
 */
package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

class NubankParser : NotificationParser {
    override val source = "nubank"

    override fun parse(title: String, text: String, postedAtEpochMillis: Long): ParsedTransaction? {
        val body = "$title $text"
        val isPurchase = Regex("compra|aprovad", RegexOption.IGNORE_CASE).containsMatchIn(body)
        if (!isPurchase) return null
        val amount = extractBrlAmount(body) ?: return null
        // The notification's posting time stands in as the transaction time, and the joined text
        // is kept as rawNotification.
        return ParsedTransaction(
            source = source,
            amount = amount,
            merchant = buildMerchant(body),
            cardLastDigits = extractLastDigits(body),
            transactionAtEpochMillis = postedAtEpochMillis,
            rawNotification = body
        )
    }
}
