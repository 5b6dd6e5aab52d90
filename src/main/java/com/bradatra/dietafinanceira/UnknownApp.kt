/*
 * Pairs a package name with its last title and sighting time.
 */
package com.bradatra.dietafinanceira

data class UnknownApp(
    val packageName: String,
    val lastTitle: String,
    val lastSeenEpochMillis: Long,
)
