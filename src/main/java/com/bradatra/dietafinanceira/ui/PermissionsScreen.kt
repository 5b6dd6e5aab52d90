/*
 * Shows whether the app is an enabled notification listener and links to Android's listener
 * settings. The app's package name is looked up in the enabled listener packages from
 * NotificationManagerCompat, and that one flag selects both the body text and the button label.
 */
package com.bradatra.dietafinanceira.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

@Composable
fun PermissionsScreen() {
    // The same context supplies the package name for the listener check and launches the settings
    // activity.
    val context = LocalContext.current
    // Whether this app is currently an enabled notification listener
    var granted by remember { mutableStateOf(NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Permissão de notificações", style = MaterialTheme.typography.headlineSmall)
        // When granted is true the text confirms access; otherwise it explains that no purchase
        // can be detected without it.
        Text(
            text = if (granted) "Acesso concedido — o DietaFinanceira pode ler notificações do banco e da carteira do Google." else "Sem essa permissão o app não consegue detectar nenhuma compra. Conceda o acesso na tela de ajustes do Android.",
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // Launches the system screen listing notification listeners, where the user turns this
        // app's access on or off.
        Button(onClick = {
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            context.startActivity(intent)
        }) {
            // The label offers to review access when granted and to grant it otherwise.
            Text(text = if (granted) "Revisar permissão" else "Conceder acesso a notificações")
        }
    }
}
