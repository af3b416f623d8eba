/*
 * Shows a legal document as one stateless scrolling list: a header row with back navigation and
 * the title, then the update line and intro, then one block per section. Navigation stays with the
 * caller through onBack, and all colors and text styles come from the current MaterialTheme.
 */
package com.game.play.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Renders a [LegalDoc] as a scrolling list headed by a back button and the title. */
@Composable
fun LegalScreen(doc: LegalDoc, onBack: () -> Unit) {
    // Primary text color, used for the title, intro and section headings; muted below is for the
    // date and section bodies.
    val ink = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is a list item, so it scrolls away with the text instead of staying pinned.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Text(doc.title, color = ink, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
            }
        }
        item { Text(doc.updated, color = muted, style = MaterialTheme.typography.bodySmall) }
        item { Text(doc.intro, color = ink) }
        // Heading and body share one Column, so the 10dp spacing falls between sections rather
        // than inside them; an empty section list leaves only the header, date and intro.
        items(doc.sections) { section ->
            Column {
                Text(section.title, color = ink, fontWeight = FontWeight.SemiBold)
                Text((section.paragraphs + section.bullets.map { "• $it" }).joinToString("\n"), color = muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
