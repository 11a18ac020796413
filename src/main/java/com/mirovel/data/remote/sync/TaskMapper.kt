package com.mirovel.data.remote.sync

import com.mirovel.data.model.Task

/**
 * Task（本地 Room）与 RemoteTask（云端 tasks 表）之间逐字段转换。
 */
object TaskMapper {

    fun toRemote(task: Task, userId: String): RemoteTask = RemoteTask(
        id = task.id,
        userId = userId,
        content = task.content,
        createdAt = task.createdAt,
        durationDays = task.durationDays,
        deadlineAt = task.deadlineAt,
        status = task.status,
        completedAt = task.completedAt,
        deletedAt = task.deletedAt,
        attachmentPath = task.attachmentPath,
        resetCount = task.resetCount,
        completedColorProgress = task.completedColorProgress,
        notified50Percent = task.notified50Percent,
        notified80Percent = task.notified80Percent,
        updatedAt = task.updatedAt
    )

    fun toLocal(remote: RemoteTask): Task = Task(
        id = remote.id,
        content = remote.content,
        createdAt = remote.createdAt,
        durationDays = remote.durationDays,
        deadlineAt = remote.deadlineAt,
        status = remote.status,
        completedAt = remote.completedAt,
        deletedAt = remote.deletedAt,
        attachmentPath = remote.attachmentPath,
        resetCount = remote.resetCount,
        completedColorProgress = remote.completedColorProgress,
        notified50Percent = remote.notified50Percent,
        notified80Percent = remote.notified80Percent,
        updatedAt = remote.updatedAt
    )
}
