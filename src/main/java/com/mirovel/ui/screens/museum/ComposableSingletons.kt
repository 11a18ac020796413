package com.mirovel.ui.screens.museum

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton lambda holder.
 * Lambdas here are created once and cached as static fields,
 * so recomposition reuses the same instances.
 */
internal object ComposableSingletons {
    /**
     * None of these lambdas capture state, which is what lets one shared instance serve every call
     * site. The two back-arrow lambdas are identical, so changing the icon or its description
     * means editing both.
     */
    internal object MuseumScreenKt {
        // Back arrow icon
        val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }

        // Lazy list item: section title for the completion records
        val recordsTitle: @Composable LazyItemScope.() -> Unit = {
            SectionTitle(
                "完成记录",
                Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 4.dp)
            )
        }

        // Back arrow icon (same pattern)
        val backIconSecond: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }
    }
}
