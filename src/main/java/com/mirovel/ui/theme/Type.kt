// 注意：res/font/lxgw_wenkai.ttf 是替身字体，是系统字体 DejaVuSans.ttf 的一份拷贝，并非霞鹜文楷本身。

package com.mirovel.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.mirovel.R

/** 念头正文使用的字体（霞鹜文楷，当前为替身字体） */
val lxgwWenKaiFamily = FontFamily(
    Font(R.font.lxgw_wenkai)
)
