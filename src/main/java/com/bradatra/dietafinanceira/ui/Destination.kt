/*
 * Immutable data class that bundles a route string, a display label and a Compose ImageVector
 * icon.
 */
package com.bradatra.dietafinanceira.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Destination(val route: String, val label: String, val icon: ImageVector)
