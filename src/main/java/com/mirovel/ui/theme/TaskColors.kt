/*
 * Maps a thought's duration and elapsed fraction to a card color, and picks readable text over
 * that color. The duration chooses a palette by upper bounds of 7, 15 and 30 days. Progress then
 * interpolates from that palette's light shade to its dark one, and anything past 1 turns gray.
 */
package com.mirovel.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * 念头卡片的配色
 * 每种时长一套配色：7 天珊瑚、15 天薄荷、30 天天空、自定义（31 天以上）琥珀。
 * 卡片随时间流逝从浅色渐变到深色，过期后变为灰色。
 */
object TaskColors {
    val coralLight = Color(0xFFFFC2B3)
    val coralDark = Color(0xFFC8553D)

    val mintLight = Color(0xFFBFE8D6)
    val mintDark = Color(0xFF2A8C7A)

    val skyLight = Color(0xFFB8DAF5)
    val skyDark = Color(0xFF33679E)

    val amberLight = Color(0xFFFFE2A8)
    val amberDark = Color(0xFFC07A12)

    val expiredGray = Color(0xFF8E8E8E)

    private val darkText = Color(0xFF333333)
    private val lightText = Color.White

    /** 时长对应配色的浅色（起点） */
    fun getColorSchemeLight(days: Int): Color = when {
        // The branches are checked in order, so 10 days falls to mint and any value of 7 or less,
        // including 0, gives coral.
        days <= 7 -> coralLight
        days <= 15 -> mintLight
        days <= 30 -> skyLight
        else -> amberLight
    }

    /** 时长对应配色的深色（终点） */
    fun getColorSchemeDark(days: Int): Color = when {
        days <= 7 -> coralDark
        days <= 15 -> mintDark
        days <= 30 -> skyDark
        else -> amberDark
    }

    /**
     * 按时间进度取色：进度 0..1 从浅色线性过渡到深色；超过 1（已过期）为灰色。
     */
    fun getColorByProgress(duration: Int, progress: Float): Color {
        // Exactly 1 still gives the dark shade, since only values above 1 count as expired.
        // Negative progress is clamped to the light shade.
        if (progress > 1f) return expiredGray
        // For example, 15 days at progress 0.5 gives the color halfway between mintLight and
        // mintDark.
        return lerp(
            getColorSchemeLight(duration),
            getColorSchemeDark(duration),
            progress.coerceIn(0f, 1f)
        )
    }

    /** 背景上的主文字颜色：浅背景用深色字，深背景用白字 */
    fun getTextColorOnBackground(color: Color): Color =
        if (color.luminance() > 0.4f) darkText else lightText

    /** 背景上的次要文字颜色 */
    fun getSecondaryTextColor(color: Color): Color =
        getTextColorOnBackground(color).copy(alpha = 0.75f)
}
