/*
 * Keeps a newest-first list of at most 50 package entries as one JSON array string in private
 * SharedPreferences. Both record and remove read the whole list through load, change it in memory
 * and rewrite the full array. assign links the package through ParserRegistry, then removes its
 * entry.
 */
package com.bradatra.dietafinanceira

import android.content.Context
import com.bradatra.dietafinanceira.parsers.ParserRegistry
import org.json.JSONArray
import org.json.JSONObject

object UnknownAppsStore {
    private const val PREFS = "unknown_apps"
    private const val KEY = "list"
    private const val MAX_ENTRIES = 50

    fun record(context: Context, packageName: String, title: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = load(context).toMutableList()
        // Dropping any existing entry first keeps one entry per package, so recording it again
        // moves it to the front with a fresh title and time.
        current.removeAll { it.packageName == packageName }
        current.add(0, UnknownApp(packageName, title, System.currentTimeMillis()))
        // Cuts from the end, so the oldest entry goes: 50 stored plus one new entry gives 51, and
        // the last is dropped.
        val trimmed = current.take(MAX_ENTRIES)

        val arr = JSONArray()
        trimmed.forEach { app ->
            arr.put(JSONObject().apply {
                put("packageName", app.packageName)
                put("lastTitle", app.lastTitle)
                put("lastSeenEpochMillis", app.lastSeenEpochMillis)
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun load(context: Context): List<UnknownApp> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing stored yet, the result is an empty list; a stored string that is not valid
        // JSON makes JSONArray throw.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            UnknownApp(
                packageName = obj.getString("packageName"),
                lastTitle = obj.getString("lastTitle"),
                lastSeenEpochMillis = obj.getLong("lastSeenEpochMillis"),
            )
        }
    }

    fun remove(context: Context, packageName: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val filtered = load(context).filterNot { it.packageName == packageName }
        val arr = JSONArray()
        filtered.forEach { app ->
            arr.put(JSONObject().apply {
                put("packageName", app.packageName)
                put("lastTitle", app.lastTitle)
                put("lastSeenEpochMillis", app.lastSeenEpochMillis)
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** Links the package to a bank source and drops it from the pending list. */
    fun assign(context: Context, packageName: String, source: String) {
        // The package is linked in the registry before it is removed from the pending list.
        ParserRegistry.assignPackage(context, packageName, source)
        remove(context, packageName)
    }
}
