/*
 * The store's shared controls: pill-shaped filled, outlined and text buttons, a back button, the
 * offline banner and a small named icon set. They only style Material 3 parts in the look of
 * Components.kt and keep no state; every action goes back through onClick.
 */
package com.game.play.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val Pill = RoundedCornerShape(50)

@Composable
fun PorButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = Button(onClick, modifier, enabled, Pill, colors, contentPadding = contentPadding, content = content)

@Composable
fun PorOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(onClick, modifier, enabled, Pill, border = cardBorder(), contentPadding = contentPadding, content = content)

@Composable
fun PorTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) = TextButton(onClick, modifier, enabled, Pill, contentPadding = contentPadding, content = content)

@Composable
fun BackButton(onBack: () -> Unit) = IconButton(onClick = onBack) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = MaterialTheme.colorScheme.onBackground)
}

/** Pita peringatan saat data yang tampil berasal dari cache. */
@Composable
fun OfflineBanner() = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Amber.copy(alpha = 0.18f)) {
    Text(
        "Sedang offline. Menampilkan daftar tersimpan.",
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Ikon bernama; nama yang tak dikenal memakai ikon info. */
object PorIcons {
    val ChevronRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight

    fun named(name: String): ImageVector = when (name) {
        "edit" -> Icons.Filled.Edit
        "workspacePremium" -> Icons.Filled.Star
        "key" -> Icons.Filled.Lock
        else -> Icons.Filled.Info
    }
}

@Composable
fun PorIcon(name: String, size: Dp, color: Color = LocalContentColor.current) =
    Icon(PorIcons.named(name), null, Modifier.size(size), tint = color)
