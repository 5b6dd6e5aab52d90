/*
 * Turns an Itaú notification into a ParsedTransaction, returning null unless it mentions a
 * purchase, approval or transaction and includes a BRL amount.
 */
package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

class ItauParser : NotificationParser {
    override val source = "itau"

    override fun parse(title: String, text: String, postedAtEpochMillis: Long): ParsedTransaction? {
        val body = "$title $text"
        // The character classes accept "transação" with or without accents, such as "transacao".
        val isPurchase = Regex("compra|aprovad|transa[çc][ãa]o", RegexOption.IGNORE_CASE)
            .containsMatchIn(body)
        if (!isPurchase) return null
        // A keyword match without an amount like "R$ 12,50" still yields null.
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
