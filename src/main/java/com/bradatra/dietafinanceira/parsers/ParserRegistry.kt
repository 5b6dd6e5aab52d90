/*
 * Resolves an app package to a source name by checking a SharedPreferences override before the
 * built-in defaults, then maps that name to one of five parser instances. assignPackage writes the
 * override that sourceForPackage reads first.
 */
package com.bradatra.dietafinanceira.parsers

import android.content.Context

/**
 * Maps a known bank app's package name to its [NotificationParser], with a
 * user-overridable mapping persisted in SharedPreferences.
 */
object ParserRegistry {
    private const val PREFS = "parser_registry"
    private const val KEY_PREFIX = "pkg_"

    /** Built-in defaults. */
    private val defaultPackageToSource: Map<String, String> = mapOf(
        "com.nu.production" to "nubank",
        "com.itau.iti" to "itau",
        "com.itau" to "itau",
        "com.bradesco" to "bradesco",
        "br.com.intermedium" to "inter",
        "com.google.android.apps.walletnfcrel" to "google_wallet"
    )

    /**
     * Each parser is created once and reused by every lookup.
     */
    private val parsersBySource: Map<String, NotificationParser> = mapOf(
        "nubank" to NubankParser(),
        "itau" to ItauParser(),
        "bradesco" to BradescoParser(),
        "inter" to InterParser(),
        "google_wallet" to GoogleWalletParser()
    )

    /** Returns the source identifier for a package, honoring user overrides first. */
    fun sourceForPackage(context: Context, packageName: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The built-in value is only the fallback, so a stored override wins. An unknown package
        // with no override returns null.
        return prefs.getString(KEY_PREFIX + packageName, defaultPackageToSource[packageName])
    }

    /**
     * Any string is stored, and a source missing from parsersBySource makes parserFor return null.
     */
    fun assignPackage(context: Context, packageName: String, source: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREFIX + packageName, source).apply()
    }

    fun parserFor(source: String): NotificationParser? = parsersBySource[source]

    /**
     * mapOf keeps insertion order, so the names come back in declaration order.
     */
    fun knownSources(): List<String> = parsersBySource.keys.toList()
}
