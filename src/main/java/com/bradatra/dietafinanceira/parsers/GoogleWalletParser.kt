/*
 * Turns a Google Wallet notification into a ParsedTransaction only when its joined title and text
 * mention a payment or purchase and carry a BRL amount; otherwise it returns null.
 */
package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

class GoogleWalletParser : NotificationParser {
    override val source = "google_wallet"

    override fun parse(title: String, text: String, postedAtEpochMillis: Long): ParsedTransaction? {
        val body = "$title $text"
        val isPayment = Regex("pagou|pagamento|compra", RegexOption.IGNORE_CASE).containsMatchIn(body)
        if (!isPayment) return null
        val amount = extractBrlAmount(body) ?: return null
        return ParsedTransaction(
            source = source,
            amount = amount,
            merchant = buildMerchant(body, " com ", " usando "),
            cardLastDigits = extractLastDigits(body),
            transactionAtEpochMillis = postedAtEpochMillis,
            rawNotification = body
        )
    }
}
