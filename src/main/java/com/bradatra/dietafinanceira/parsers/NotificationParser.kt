package com.bradatra.dietafinanceira.parsers

import com.bradatra.dietafinanceira.ParsedTransaction

/**
 * Contract for bank-specific notification parsers.
 *
 * Implementations turn a single notification's title+text into a [ParsedTransaction]
 * (or null if the notification is not a card purchase we care about).
 */
interface NotificationParser {
    /** Stable identifier of the bank/app this parser targets (e.g. "nubank", "itau"). */
    val source: String

    /**
     * Parses the notification title+text. Returns null when the notification does not
     * represent a parseable card purchase.
     */
    fun parse(
        title: String,
        text: String,
        postedAtEpochMillis: Long
    ): ParsedTransaction?
}

/** Extracts the first BRL monetary amount ("R$ 1.234,56") found in [text], or null. */
fun extractBrlAmount(text: String): Double? {
    // Cents must be two digits after a comma, and thousands are grouped with dots. "R$ 10" and "R$
    // 10,5" never match.
    val regex = Regex("""R\$\s?([0-9]{1,3}(?:\.[0-9]{3})*,[0-9]{2})""")
    val match = regex.find(text) ?: return null
    // "1.234,56" becomes "1234.56" and then 1234.56. Removing dots before swapping the comma keeps
    // a single decimal point.
    val normalized = match.groupValues[1].replace(".", "").replace(",", ".")
    return normalized.toDoubleOrNull()
}

/** Tries several patterns to find the trailing card digits mentioned in a notification. */
fun extractLastDigits(text: String): String? {
    val patterns = listOf(
        Regex("""final(?:izado)?\s*(?:em)?\s*([0-9]{4})""", RegexOption.IGNORE_CASE),
        Regex("""cart[ãa]o\s*[*x]*([0-9]{4})""", RegexOption.IGNORE_CASE)
    )
    // Patterns are tried in list order, so a "final" match wins even when a "cartão" match appears
    // earlier in the text.
    for (pattern in patterns) {
        val match = pattern.find(text)
        if (match != null) return match.groupValues[1]
    }
    return null
}
