/*
 * Defines the app's Material 3 light and dark color schemes and the composable that applies one of
 * them. PorGameTheme defaults to the system dark-mode setting and hands the chosen scheme and the
 * content to MaterialTheme. Typography and shapes stay at MaterialTheme's defaults.
 */
package com.game.play.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Used only as the light primary; the dark scheme uses its own lighter blue.
 */
private val Blue = Color(0xFF2F6BFF)

/**
 * Color roles not listed here keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    secondary = Color(0xFFFFB020),
    secondaryContainer = Color(0xFFDCE8FF),
    onSecondaryContainer = Color(0xFF17324D),
    background = Color(0xFFF4F9FF),
    onBackground = Color(0xFF17324D),
    surface = Color.White,
    onSurface = Color(0xFF17324D),
    surfaceVariant = Color(0xFFE6EFFC),
    onSurfaceVariant = Color(0xFF5B6B82),
    outline = Color(0xFFD5E3F5),
)

/**
 * Overrides the same roles as LightColors, so both modes differ in the same set of colors.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4C7CFF),
    onPrimary = Color(0xFFF3F6FF),
    secondary = Color(0xFFD9A94A),
    secondaryContainer = Color(0xFF32415A),
    onSecondaryContainer = Color(0xFFE8F1FF),
    background = Color(0xFF141F2E),
    onBackground = Color(0xFFE4EAF2),
    surface = Color(0xFF1F2E42),
    onSurface = Color(0xFFE4EAF2),
    surfaceVariant = Color(0xFF28394F),
    onSurfaceVariant = Color(0xFFA7B4C6),
    outline = Color(0xFF3C4E66),
)

@Composable
fun PorGameTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing darkTheme = true forces DarkColors regardless of the system setting.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
