/*
 * Wraps content in a Material 3 theme whose colors come from the task card palettes. The sky, mint
 * and coral dark shades serve as primary, secondary and tertiary, and their light shades serve as
 * the containers.
 */
package com.mirovel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val TimeFlowColorScheme = lightColorScheme(
    primary = TaskColors.skyDark,
    onPrimary = Color.White,
    primaryContainer = TaskColors.skyLight,
    onPrimaryContainer = Color(0xFF1F3A57),
    secondary = TaskColors.mintDark,
    onSecondary = Color.White,
    secondaryContainer = TaskColors.mintLight,
    onSecondaryContainer = Color(0xFF17453D),
    tertiary = TaskColors.coralDark,
    onTertiary = Color.White,
    tertiaryContainer = TaskColors.coralLight,
    onTertiaryContainer = Color(0xFF5A2418),
    background = Color(0xFFFDFBF7),
    onBackground = Color(0xFF2C2C2C),
    surface = Color(0xFFFDFBF7),
    onSurface = Color(0xFF2C2C2C),
    surfaceVariant = Color(0xFFF0EDE8),
    onSurfaceVariant = Color(0xFF5F5B55)
)

/** TimeFlow 的 Material 3 主题 */
@Composable
fun TimeFlowTheme(content: @Composable () -> Unit) {
    // This always applies the light scheme; nothing here switches to a dark one when the system
    // setting changes.
    MaterialTheme(
        colorScheme = TimeFlowColorScheme,
        content = content
    )
}
