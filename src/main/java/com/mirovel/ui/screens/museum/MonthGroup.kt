/*
 * Tasks grouped under one month, with a key, a display label and a stored count.
 */
package com.mirovel.ui.screens.museum

import com.mirovel.data.model.Task

data class MonthGroup(
    val key: String,
    val label: String,
    val tasks: List<Task>,
    val count: Int
)
