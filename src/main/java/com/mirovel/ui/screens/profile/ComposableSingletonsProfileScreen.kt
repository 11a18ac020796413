/*
 * Holds two icon lambdas that are built once as object fields, so screens can pass the same
 * composable content on every recomposition instead of creating new lambdas.
 */
package com.mirovel.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirovel.ui.theme.TaskColors

internal object ComposableSingletonsProfileScreen {
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Drawn at 18dp and tinted mintDark, while the back icon keeps Icon's default size and tint.
     */
    @JvmField
    val saveIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "保存",
            modifier = Modifier.size(18.dp),
            tint = TaskColors.mintDark
        )
    }
}
