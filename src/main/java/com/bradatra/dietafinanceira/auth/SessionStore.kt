/*
 * Reads and writes a single session token string in the private "session" preferences file; token
 * returns null until save has stored one, and apply writes it to disk asynchronously.
 */
package com.bradatra.dietafinanceira.auth

import android.content.Context

/**
 * The API session token, kept in private preferences.
 */
object SessionStore {
    private const val PREFS = "session"
    private const val KEY = "token"

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun save(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
    }
}
