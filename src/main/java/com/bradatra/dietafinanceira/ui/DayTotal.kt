/*
 * Immutable data class that groups a date string with a Double total and an Int count.
 */
package com.bradatra.dietafinanceira.ui

internal data class DayTotal(val date: String, val total: Double, val count: Int)
