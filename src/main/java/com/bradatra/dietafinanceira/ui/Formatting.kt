package com.bradatra.dietafinanceira.ui

import java.text.NumberFormat
import java.util.Locale

/** Moeda em real brasileiro, ex.: "R$ 12,34". */
private val brl = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

/**
 * Uses pt-BR currency rules, with two decimals, a dot for thousands and a comma for decimals;
 * 1234.5 becomes "R$ 1.234,50".
 */
fun formatBrl(value: Double): String = brl.format(value)

/** Nome legivel de uma fonte de captura ("nubank" → "Nubank"). */
fun labelForSource(source: String): String = when (source) {
    "nubank" -> "Nubank"
    "bradesco" -> "Bradesco"
    "itau" -> "Itaú"
    "inter" -> "Banco Inter"
    "google_wallet" -> "Google Wallet"
    else -> source
}
