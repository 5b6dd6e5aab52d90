/*
 * Turns a Bradesco notification into a ParsedTransaction only when its joined title and text
 * mention a purchase or approval and contain a BRL amount; otherwise it returns null.
 */
package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

class BradescoParser : NotificationParser {
    override val source = "bradesco"

    override fun parse(title: String, text: String, postedAtEpochMillis: Long): ParsedTransaction? {
        val body = "$title $text"
        // "aprovad" is a prefix, so both "aprovado" and "aprovada" match.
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
