/*
 * Models one timed task row and its lifecycle. A task starts ACTIVE with a deadline durationDays
 * after createdAt. markCompleted, markDeleted, reset and restore each return a changed copy with a
 * fresh updatedAt, so callers must save the returned value. The time helpers take an optional now,
 * so they can be evaluated at a fixed instant.
 */
package com.mirovel.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlin.ranges.coerceAtLeast

@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey val id: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val durationDays: Int,
    val deadlineAt: Long,
    val status: String = "ACTIVE",
    val completedAt: Long? = null,
    val deletedAt: Long? = null,
    val attachmentPath: String? = null,
    val resetCount: Int = 0,
    val completedColorProgress: Float? = null,
    val notified50Percent: Boolean = false,
    val notified80Percent: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
) {
    fun remainingTimeMillis(now: Long = System.currentTimeMillis()): Long {
        return deadlineAt - now
    }

    fun timeProgress(now: Long = System.currentTimeMillis()): Float {
        // Converts days to milliseconds: 7 days gives 7 × 86,400,000 = 604,800,000. The trailing
        // 1000L makes the last multiplication Long.
        val totalDuration = durationDays * 24 * 60 * 60 * 1000L
        val elapsed = now - createdAt
        // Progress below zero (now before createdAt) becomes 0, but there is no upper cap: a 7-day
        // task checked at 10.5 days returns 1.5.
        return (elapsed.toFloat() / totalDuration).coerceAtLeast(0f)
    }

    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        return remainingTimeMillis(now) < 0 && status == "ACTIVE"
    }

    fun isUrgent(now: Long = System.currentTimeMillis()): Boolean {
        val remaining = remainingTimeMillis(now)
        // The 24-hour window includes both ends, so at exactly the deadline a task is urgent but
        // not yet expired.
        return remaining in 0..86400000L && status == "ACTIVE"
    }

    fun markCompleted(): Task {
        // Progress is capped to 0..1 here, so an overdue task stores 1.
        return copy(
            status = "COMPLETED",
            completedAt = System.currentTimeMillis(),
            completedColorProgress = timeProgress().coerceIn(0f, 1f),
            updatedAt = System.currentTimeMillis()
        )
    }

    fun markDeleted(): Task {
        return copy(
            status = "DELETED",
            deletedAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Restarts the full duration from now and clears completion, deletion and both notified flags.
     * It also adds one to resetCount.
     */
    fun reset(): Task {
        val now = System.currentTimeMillis()
        val newDeadline = now + durationDays * 24 * 60 * 60 * 1000L
        return copy(
            createdAt = now,
            deadlineAt = newDeadline,
            status = "ACTIVE",
            completedAt = null,
            deletedAt = null,
            resetCount = resetCount + 1,
            completedColorProgress = null,
            notified50Percent = false,
            notified80Percent = false,
            updatedAt = now
        )
    }

    /**
     * Keeps createdAt and deadlineAt, so a restored task may already be past its deadline.
     */
    fun restore(): Task {
        return copy(
            status = "ACTIVE",
            deletedAt = null,
            updatedAt = System.currentTimeMillis()
        )
    }

    companion object {
        val DURATION_OPTIONS = listOf(7, 15, 30)
        const val CUSTOM_MIN_DAYS = 31
        const val CUSTOM_MAX_DAYS = 365

        fun create(
            content: String,
            durationDays: Int,
            attachmentPath: String? = null
        ): Task {
            // Only positivity is checked, and CUSTOM_MIN_DAYS and CUSTOM_MAX_DAYS are not applied
            // here. Zero or a negative value throws IllegalArgumentException.
            require(durationDays > 0) { "Invalid duration: $durationDays. Must be a positive number" }
            val now = System.currentTimeMillis()
            val deadline = now + durationDays * 24 * 60 * 60 * 1000L
            return Task(
                id = UUID.randomUUID().toString(),
                content = content,
                createdAt = now,
                durationDays = durationDays,
                deadlineAt = deadline,
                attachmentPath = attachmentPath
            )
        }
    }
}
