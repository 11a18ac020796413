package com.mirovel.ui.components

/** 滑动关闭动作 */
internal enum class DismissAction { COMPLETE, DELETE }
