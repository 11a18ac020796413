/*
 * Task filters, each pairing a display label with a day count; ALL has no count.
 */
package com.mirovel.ui.screens.home

enum class TaskFilter(val label: String, val days: Int?) {
    ALL("全部", null),
    DAY_7("7天", 7),
    DAY_15("15天", 15),
    DAY_30("30天", 30),
    CUSTOM("自定义", -1)
}
