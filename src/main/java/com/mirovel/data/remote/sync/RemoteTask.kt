/*
 * Holds one task in its serialized remote form; @SerialName maps the snake_case JSON keys onto the
 * Kotlin properties.
 */
package com.mirovel.data.remote.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults (id, userId, content, createdAt, durationDays, deadlineAt,
 * updatedAt) must be present when decoding, or kotlinx.serialization throws; the rest fall back to
 * their defaults, so a missing status becomes ACTIVE and a missing completed_at becomes null.
 */
@Serializable
data class RemoteTask(
    val id: String,
    @SerialName("user_id")
    val userId: String,
    val content: String,
    @SerialName("created_at")
    val createdAt: Long,
    @SerialName("duration_days")
    val durationDays: Int,
    @SerialName("deadline_at")
    val deadlineAt: Long,
    val status: String = "ACTIVE",
    @SerialName("completed_at")
    val completedAt: Long? = null,
    @SerialName("deleted_at")
    val deletedAt: Long? = null,
    @SerialName("attachment_path")
    val attachmentPath: String? = null,
    @SerialName("reset_count")
    val resetCount: Int = 0,
    @SerialName("completed_color_progress")
    val completedColorProgress: Float? = null,
    @SerialName("notified_50_percent")
    val notified50Percent: Boolean = false,
    @SerialName("notified_80_percent")
    val notified80Percent: Boolean = false,
    @SerialName("updated_at")
    val updatedAt: Long,
)
