/*
 * Holds fixed slot content for the create screen as top-level composable lambdas, each built once
 * when the file's values are initialised and then shared by every caller. None captures outside
 * state, so each one always draws the same icon or text. gotItButtonText, pickDurationLabel and
 * closeScreenIcon also read the current MaterialTheme, so their look follows the enclosing theme.
 */
package com.mirovel.ui.screens.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A decorative microphone: the null content description makes accessibility services skip it, and
 * the 10.dp padding sits around the icon's own size.
 */
internal val micIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        modifier = androidx.compose.ui.Modifier.padding(10.dp),
        imageVector = Icons.Filled.Mic,
        contentDescription = null,
        tint = com.mirovel.ui.theme.TaskColors.skyLight
    )
}

/**
 * The RowScope receiver fits a Material3 Button content slot; copy keeps the other titleSmall
 * fields from the theme and only sets the weight and the 1.sp spacing.
 */
internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "知道了",
        style = androidx.compose.material3.MaterialTheme.typography.titleSmall.copy(
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            letterSpacing = 1.sp
        )
    )
}

/**
 * A label made of text followed by a down arrow, centred both ways inside 20.dp horizontal and
 * 10.dp vertical padding.
 */
internal val pickDurationLabel: @Composable () -> Unit = {
    androidx.compose.foundation.layout.Row(
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Fixed ARGB greys rather than colorScheme values, so this text and the arrow do not
        // change colour with the theme.
        androidx.compose.material3.Text(
            text = "选个期限",
            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            color = androidx.compose.ui.graphics.Color(0xFF666666)
        )
        // Keeps a 4.dp gap between the text and the arrow.
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(4.dp))
        // The 18.dp arrow has a null description because the text beside it already labels it.
        androidx.compose.material3.Icon(
            modifier = androidx.compose.ui.Modifier.size(18.dp),
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = androidx.compose.ui.graphics.Color(0xFF888888)
        )
    }
}

/**
 * Has an accessibility description and an onSurface tint, so it contrasts with the surface colour
 * in any theme.
 */
internal val closeScreenIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭",
        tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
    )
}

/**
 * fillMaxSize lets the caller's container set the overall size, with the 14.dp white cross kept
 * centred inside it.
 */
internal val removeImageIcon: @Composable () -> Unit = {
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        androidx.compose.material3.Icon(
            modifier = androidx.compose.ui.Modifier.size(14.dp),
            imageVector = Icons.Filled.Close,
            contentDescription = "删除图片",
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
}

/**
 * A fixed white tint, unlike closeScreenIcon, so this cross does not follow the theme's onSurface
 * colour.
 */
internal val closePreviewIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        modifier = androidx.compose.ui.Modifier.size(24.dp),
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭",
        tint = androidx.compose.ui.graphics.Color.White
    )
}
