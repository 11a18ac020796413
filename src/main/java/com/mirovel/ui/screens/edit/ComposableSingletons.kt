/*
 * Holds the fixed composable slots used by the edit screen for its back button, image thumbnails,
 * close control and confirm buttons, so the same lambda objects are passed on every recomposition.
 */
package com.mirovel.ui.screens.edit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each UI lambda is built once when this object loads and kept in a val, so every caller gets the
 * same instance.
 */
object ComposableSingletons {
  // TextButton 的文字内容
  val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  /**
   * Tinted with onSurface so the arrow follows the theme, unlike the white crosses below.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = MaterialTheme.colorScheme.onSurface)
  }

  /**
   * The Box fills whatever slot it is given and centres a 14dp cross, so the outer size is set by
   * the caller.
   */
  val removeImageIcon: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Icon(imageVector = Icons.Default.Close, contentDescription = "删除图片", modifier = Modifier.size(14.dp), tint = Color.White)
    }
  }

  /**
   * Same Close icon as the thumbnail cross, but 24dp and without a centring Box.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(24.dp), tint = Color.White)
  }
}
