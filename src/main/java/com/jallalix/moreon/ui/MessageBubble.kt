/*
 * Draws one message as a rounded surface in a full-width row. Only the role "user" counts as the
 * user's own and goes to the end in primaryContainer; any other role goes to the start in
 * surfaceVariant.
 */
package com.jallalix.moreon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallalix.moreon.data.ChatMessage

/** One message: the user's on the right in the primary colour, the assistant's on the left. */
@Composable
fun MessageBubble(m: ChatMessage) {
    val mine = m.role == "user"
    // CenterEnd and CenterStart follow layout direction, so in a right-to-left locale the user's
    // bubbles sit on the left.
    Box(Modifier.fillMaxWidth().padding(8.dp, 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) { Text(m.content, Modifier.padding(12.dp, 8.dp)) }
    }
}
