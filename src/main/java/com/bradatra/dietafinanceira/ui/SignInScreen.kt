/*
 * Renders the sign-in button and runs the sign-in chain on the screen's coroutine scope. It gets
 * an ID token for the server client id, trades it with the backend for a session token, stores
 * that token and then calls onSignedIn. A failure message stays below the button until a later
 * attempt replaces it.
 */
package com.bradatra.dietafinanceira.ui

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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bradatra.dietafinanceira.BuildConfig
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.network.ApiClient
import kotlinx.coroutines.launch
import stubs.GoogleSignInStub

/**
 * Exchanges a Google ID token for a backend session; the token is saved only after the whole
 * exchange succeeds, and any failure just shows its message.
 */
@Composable
fun SignInScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    // The scope is cancelled when this screen leaves composition, which also cancels a sign-in
    // still in progress.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("DietaFinanceira", style = MaterialTheme.typography.headlineSmall)
        Button(onClick = {
            scope.launch {
                try {
                    val idToken = GoogleSignInStub.requestIdToken(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
                    // getString throws if the response has no "token", and that failure reaches
                    // the same catch as a network error.
                    val token = ApiClient.signInWithGoogle(idToken).getString("token")
                    SessionStore.save(context, token)
                    onSignedIn()
                } catch (e: Exception) {
                    // A failure with a null message falls back to a fixed text, so a failed
                    // attempt never leaves error null.
                    error = e.message ?: "Falha ao entrar."
                }
            }
        }, modifier = Modifier.padding(vertical = 12.dp)) { Text("Entrar com Google") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
