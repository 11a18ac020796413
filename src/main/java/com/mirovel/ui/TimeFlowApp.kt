/*
 * Wraps the navigation host in the app theme and a full-screen Scaffold, and passes the Scaffold's
 * padding down to the host.
 */
package com.mirovel.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirovel.ui.navigation.TimeFlowNavHost
import com.mirovel.ui.theme.TimeFlowTheme

@Composable
fun TimeFlowApp() {
    TimeFlowTheme {
        // Zero content insets mean innerPadding adds no system bar space, so screens under the nav
        // host must handle insets themselves under the edge-to-edge activity.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            contentWindowInsets = WindowInsets(0.dp)
        ) { innerPadding ->
            TimeFlowNavHost(
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}
