package com.mirovel.data.model

/**
 * The constant names are the strings stored in Task.status.
 */
enum class TaskStatus {
    ACTIVE,
    COMPLETED,
    DELETED
}
