/*
 * Lists the effect kinds an action can play; NONE means no effect.
 */
package com.mirovel.ui.components

/**
 * 操作特效类型
 */
enum class ActionEffectType {
    NONE,
    FIREWORK,
    SHATTER,
    CLOCK_REWIND
}
