/*
 * Collects a server URL and credentials in local remembered fields and hands them to the view
 * model, which owns login, registration, loading and errors. The same fields serve both buttons,
 * and the username matters only for Register. Each button passes the typed URL to setServer before
 * the account call. ErrorLine is shared with the chat screen.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jallalix.moreon.AppViewModel
import com.jallalix.moreon.UiState

/** Server URL, then log in (email, password) or register (with a username too). */
@Composable
fun LoginScreen(vm: AppViewModel, ui: State<UiState>) {
    // Seeded once from the view model's saved server; while remembered, later changes to
    // vm.serverUrl do not reach this field.
    var server by remember { mutableStateOf(vm.serverUrl) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("MoreOn", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(server, { server = it }, label = { Text("Server URL") }, singleLine = true)
        OutlinedTextField(username, { username = it }, label = { Text("Username (to register)") }, singleLine = true)
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true)
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // ChatActivityTest types " <url>/ " here and expects the saved URL without the spaces
            // or the trailing slash.
            Button(onClick = { vm.setServer(server); vm.login(email, password) }) { Text("Log in") }
            OutlinedButton(onClick = { vm.setServer(server); vm.register(username, email, password) }) { Text("Register") }
            // Shown while ui.loading holds; the buttons stay enabled meanwhile.
            if (ui.value.loading) CircularProgressIndicator()
        }
        ErrorLine(vm, ui)
    }
}

/** ui.error, if any, with a button that dismisses it. */
@Composable
fun ErrorLine(vm: AppViewModel, ui: State<UiState>) {
    // With no error the early return leaves this composable drawing nothing.
    val error = ui.value.error ?: return
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { vm.clearError() }) { Text("Dismiss") }
    }
}
