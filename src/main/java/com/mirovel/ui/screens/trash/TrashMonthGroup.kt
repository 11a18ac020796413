/*
 * One month's deleted tasks, with a key and sort timestamp.
 */
package com.mirovel.ui.screens.trash

import com.mirovel.data.model.Task

data class TrashMonthGroup(
    val month: String,
    val tasks: List<Task>,
    val key: String,
    val sortTimestamp: Long,
)
