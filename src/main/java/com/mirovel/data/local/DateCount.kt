/*
 * Holds one row of getCompletedCountsByDate: a local date and its completion count.
 */
package com.mirovel.data.local

data class DateCount(
    val date: String,
    val count: Int
)
