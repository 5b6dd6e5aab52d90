/*
 * Hosts the whole UI in one Compose tree: on create it schedules the periodic sync, then shows
 * either the sign-in screen or a scaffold whose bottom bar switches among the reports,
 * unknown-apps and permission screens. Two pieces of state drive it. signedIn is seeded from
 * whether SessionStore holds a token and is flipped by the sign-in callback. route is the selected
 * tab's route string. SignInScreen saves the token before calling back, so later launches open
 * straight on the tabs.
 */
package com.bradatra.dietafinanceira

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.ui.Destination
import com.bradatra.dietafinanceira.ui.PermissionsScreen
import com.bradatra.dietafinanceira.ui.ReportsScreen
import com.bradatra.dietafinanceira.ui.SignInScreen
import com.bradatra.dietafinanceira.ui.UnknownAppsScreen
import com.bradatra.dietafinanceira.workers.SyncWorker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, rotations included; SyncWorker.schedule enqueues unique work
        // with the KEEP policy, so repeated calls leave one existing schedule in place.
        SyncWorker.schedule(this)
        // List order is the tab order in the bottom bar, and the first entry's route is the
        // default tab.
        val destinations = listOf(
            Destination("reports", "Relatórios", Icons.Filled.Home),
            Destination("apps", "Apps", Icons.Filled.Search),
            Destination("permission", "Permissão", Icons.Filled.Notifications)
        )
        setContent {
            MaterialTheme {
                // Without a stored session token only the sign-in screen is shown.
                var signedIn by remember { mutableStateOf(SessionStore.token(this) != null) }
                // rememberSaveable keeps the chosen tab across activity recreation, while signedIn
                // uses plain remember and is re-read from SessionStore each time.
                var route by rememberSaveable { mutableStateOf(destinations[0].route) }
                if (!signedIn) {
                    SignInScreen { signedIn = true }
                } else {
                    Scaffold(bottomBar = {
                        NavigationBar {
                            destinations.forEach { d ->
                                NavigationBarItem(selected = route == d.route, onClick = { route = d.route },
                                    icon = { Icon(d.icon, contentDescription = null) }, label = { Text(d.label) })
                            }
                        }
                    }) { padding ->
                        Box(Modifier.padding(padding)) {
                            // Any route other than "apps" or "permission" falls back to the
                            // reports screen, so a new Destination also needs its own branch here.
                            when (route) {
                                "apps" -> UnknownAppsScreen()
                                "permission" -> PermissionsScreen()
                                else -> ReportsScreen()
                            }
                        }
                    }
                }
            }
        }
    }
}
