/*
 * Turns an Inter notification into a ParsedTransaction when its joined title and text mention a
 * purchase or approval and hold a BRL amount; anything else yields null.
 */
package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

class InterParser : NotificationParser {
    override val source = "inter"

    override fun parse(title: String, text: String, postedAtEpochMillis: Long): ParsedTransaction? {
        // Joining title and text lets keywords, amount and merchant appear in either.
        val body = "$title $text"
        val isPurchase = Regex("compra|aprovad", RegexOption.IGNORE_CASE).containsMatchIn(body)
        if (!isPurchase) return null
        val amount = extractBrlAmount(body) ?: return null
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
