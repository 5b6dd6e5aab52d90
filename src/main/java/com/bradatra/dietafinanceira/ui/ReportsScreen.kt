/*
 * Shows the spending report. Four backend calls fill one Reports value: today's total and count,
 * today's purchases, a total per day over the last seven days, and the rows from topExpenses for
 * that span. Those are rendered in three sections. Loading starts each time the screen enters
 * composition, and the screen shows exactly one of an error text, a loading line, or the data.
 */
package com.bradatra.dietafinanceira.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bradatra.dietafinanceira.network.ApiClient
import com.bradatra.dietafinanceira.reports.TransactionRow
import com.bradatra.dietafinanceira.reports.parseTransactionRow
import org.json.JSONArray
import java.util.Calendar
import java.util.Date

/**
 * Holds the results of one load.
 */
private class Reports(val total: Double, val count: Int, val today: List<TransactionRow>, val week: List<DayTotal>, val top: List<TransactionRow>)

/**
 * Turns each element of a JSON array into a TransactionRow in array order; getJSONObject throws if
 * an element is not an object.
 */
private fun rows(arr: JSONArray) = (0 until arr.length()).map { parseTransactionRow(arr.getJSONObject(it)) }

/** Today and the six days before it, in the device's time zone. */
private suspend fun loadReports(context: Context): Reports {
    val today = Date()
    // Today plus the six days before it makes seven days. Calendar's add crosses month and year
    // boundaries, so on March 2 the window starts on February 24 or 25, depending on the year.
    val weekStart = Calendar.getInstance().apply { time = today; add(Calendar.DAY_OF_YEAR, -6) }.time
    val daily = ApiClient.dailyTotal(context, today)
    // A response without "days" gives an empty week list instead of failing.
    val days = ApiClient.weeklyTotals(context, weekStart).optJSONArray("days") ?: JSONArray()
    return Reports(
        daily.optDouble("total", 0.0), daily.optInt("count"),
        rows(ApiClient.dailyDetail(context, today)),
        (0 until days.length()).map { days.getJSONObject(it).run { DayTotal(optString("date"), optDouble("total", 0.0), optInt("count")) } },
        rows(ApiClient.topExpenses(context, weekStart, today))
    )
}

/** Loads once, when this screen enters composition; a failure replaces the data with its message. */
@Composable
fun ReportsScreen() {
    val context = LocalContext.current
    var data by remember { mutableStateOf<Reports?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it does not rerun on recomposition; switching tabs removes this screen,
    // and returning to it starts a fresh load.
    LaunchedEffect(Unit) {
        // An ApiException carries the backend's message; a network failure shows OkHttp's.
        try { data = loadReports(context) } catch (e: Exception) { error = e.message }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Relatórios", style = MaterialTheme.typography.headlineSmall)
        val r = data
        val err = error
        // The error is checked first, so after a failure the message shows even though data stays
        // null.
        when {
            err != null -> Text(err)
            r == null -> Text("Carregando…")
            else -> {
                Section("Hoje")
                // The singular is used only for a count of exactly 1; a count of 0 reads as
                // plural.
                Text("${formatBrl(r.total)} em ${r.count} ${if (r.count == 1) "compra" else "compras"}")
                if (r.today.isEmpty()) Text("Nenhuma compra hoje.")
                r.today.forEach { RowText(it) }
                Section("Últimos 7 dias")
                r.week.forEach { Text("${it.date}: ${formatBrl(it.total)}") }
                Section("Maiores gastos")
                if (r.top.isEmpty()) Text("Nenhuma compra nos últimos 7 dias.")
                r.top.forEach { RowText(it) }
            }
        }
    }
}

@Composable
private fun Section(title: String) = Text(title, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)

@Composable
private fun RowText(t: TransactionRow) = Text(listOfNotNull(labelForSource(t.source), t.merchant, formatBrl(t.amount)).joinToString(" — "))
