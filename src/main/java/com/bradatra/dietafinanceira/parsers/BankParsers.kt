package com.bradatra.dietafinanceira.parsers

/** Utilities shared by the per-bank parser implementations. */

/**
 * Best-effort merchant extraction: looks for "em <Nome>", commonly used in
 * Brazilian bank notifications, and cuts the result at the first of [stopWords].
 */
fun buildMerchant(text: String, vararg stopWords: String): String? {
    // The lazy group ends at the first comma, period or end of text, so "em Padaria Sol, R$ 9,90"
    // yields "Padaria Sol".
    val pattern = Regex("""em\s+([A-Za-zÀ-ÿ0-9 .,\-&]+?)(?:,|\.|$)""", RegexOption.IGNORE_CASE)
    var merchant = pattern.find(text)?.groupValues?.get(1)?.trim()
    if (merchant.isNullOrBlank()) return null
    // Each stop word cuts the name at its first occurrence, in argument order. A name left blank
    // becomes null.
    stopWords.forEach { merchant = merchant?.substringBefore(it)?.trim() }
    return merchant?.takeIf { it.isNotBlank() }
}
