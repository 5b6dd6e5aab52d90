/*
 * Lists the apps kept by UnknownAppsStore whose notifications are not yet linked to a bank, and
 * lets the user link each one to a bank id or drop it. UnknownAppsScreen reads the list once into
 * remembered state and draws one UnknownAppRow per entry. A row reports the user's pick through
 * its callback. The screen then writes that pick to the store and reloads the list, so what is
 * shown follows what was stored.
 */
package com.bradatra.dietafinanceira.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.bradatra.dietafinanceira.UnknownApp
import com.bradatra.dietafinanceira.UnknownAppsStore

@Composable
fun UnknownAppsScreen() {
    val context = LocalContext.current
    // remember runs load only on the first composition, so later recompositions reuse this list
    // until the callback below replaces it.
    var apps by remember { mutableStateOf(UnknownAppsStore.load(context)) }

    Column(Modifier
        .fillMaxSize()
        .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Apps detectados", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Notificações recebidas de apps ainda não associados a um banco. Toque para vincular.",
            modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)

        // The empty message sits above the LazyColumn, which is still composed and simply draws
        // nothing when the list is empty.
        if (apps.isEmpty()) {
            Text("Nenhum app pendente de vínculo.")
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(apps) { app ->
                UnknownAppRow(app) { bankId ->
                    if (bankId == null) {
                        UnknownAppsStore.remove(context, app.packageName)
                    } else {
                        UnknownAppsStore.assign(context, app.packageName, bankId)
                    }
                    // Reload so the list reflects the new association
                    apps = UnknownAppsStore.load(context)
                }
            }
        }
    }
}

@Composable
private fun UnknownAppRow(app: UnknownApp, onAssign: (String?) -> Unit) {
    // Each row has its own menu state, and every menu item sets it back to false before calling
    // onAssign.
    var expanded by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(app.packageName, style = MaterialTheme.typography.bodyLarge)
            Text(app.lastTitle, style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start) {
                OutlinedButton(onClick = { expanded = true }) { Text("Associar a banco…") }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // The visible label and the id passed on differ: the store receives lowercase
                    // ids such as "nubank", not the display text.
                    DropdownMenuItem(text = { Text("Nubank") }, onClick = { expanded = false; onAssign("nubank") })
                    DropdownMenuItem(text = { Text("Inter") }, onClick = { expanded = false; onAssign("inter") })
                    // Although the label says future, picking it still assigns the "santander" id
                    // like the other banks.
                    DropdownMenuItem(text = { Text("Santander (futuro)") }, onClick = { expanded = false; onAssign("santander") })
                    DropdownMenuItem(text = { Text("Remover vínculo") }, onClick = { expanded = false; onAssign(null) })
                }
            }
        }
    }
}
