/*
 * Holds the trash screen's fixed composable lambdas as object properties, so each is created once
 * and every caller reuses the same instance. Two supply a back arrow icon; two fill a button row
 * with an icon, spacer and label.
 */
package com.mirovel.ui.screens.trash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    /**
     * backIconFirst and backIconSecond render identical content; either fits a slot taking a
     * no-argument composable.
     */
    val backIconFirst: @Composable () -> Unit =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    val backIconSecond: @Composable () -> Unit =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    /**
     * The RowScope receiver makes this fit a row content slot such as a Button's; the icon has a
     * null description because the label beside it names the action.
     */
    val restoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Restore, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("恢复念头", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }

    /**
     * Same 20dp icon, 6dp gap and SemiBold titleSmall label as the restore content.
     */
    val discardButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Spa, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("彻底放下", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }
}
