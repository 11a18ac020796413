package com.mirovel.ui.components

/** 滑动关闭动作 */
private enum class DismissAction { COMPLETE, DELETE }
