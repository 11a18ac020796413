/*
 * Sits between callers and the local task table. Every write goes to TaskDao first, and most
 * writes then launch a fire-and-forget coroutine on syncScope that calls SyncRepository, so
 * callers never wait for or see remote failures. Reads pass straight through as Flows or one-shot
 * suspend calls. Status changes share one pattern: load the row by id, derive a new Task from it,
 * update the row, then trigger the push. Reminder queries fetch a one-year window from the DAO and
 * filter it in memory by timeProgress into two bands, with overloads that take a simulated clock
 * instead of the system time.
 */
package com.mirovel.data.repository

import android.util.Log
import com.mirovel.data.local.DateCount
import com.mirovel.data.local.TaskDao
import com.mirovel.data.model.Task
import com.mirovel.data.model.TaskStatus
import com.mirovel.data.remote.sync.SyncRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Singleton
class TaskRepository @Inject constructor(
    private val taskDao: TaskDao,
    private val syncRepository: SyncRepository
) {

    /**
     * SupervisorJob stops one failed sync coroutine from cancelling the others. Each launch runs
     * on the IO dispatcher and the scope is never cancelled here, so pushes started by separate
     * calls can run at the same time and finish in any order.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ==================== 后台同步辅助方法 ====================

    /**
     * 触发后台同步：将单个任务推送到云端。
     * 静默失败不影响本地操作。
     */
    private fun triggerSyncTask(task: Task) {
        syncScope.launch {
            try {
                syncRepository.pushSingleTask(task)
            } catch (e: Exception) {
                Log.w("TaskRepository", "后台同步失败: ${e.message}")
            }
        }
    }

    /**
     * 触发后台删除：删除云端的指定任务。
     * 静默失败不影响本地操作。
     */
    private fun triggerDeleteRemoteTask(taskId: String) {
        syncScope.launch {
            try {
                // Only the id is sent, because each caller has already removed the local row
                // before this runs.
                syncRepository.deleteRemoteTask(taskId)
            } catch (e: Exception) {
                Log.w("TaskRepository", "云端删除失败: ${e.message}")
            }
        }
    }

    /**
     * 触发后台增量同步：推送本地变更到云端。
     * 静默失败不影响本地操作。
     */
    private fun triggerBackgroundSync() {
        syncScope.launch {
            try {
                // Takes no argument, so SyncRepository decides what gets pushed, and every write
                // below that calls this shares one entry point.
                syncRepository.pushLocalChanges()
            } catch (e: Exception) {
                Log.w("TaskRepository", "后台增量同步失败: ${e.message}")
            }
        }
    }

    /**
     * 触发云端回收站清空。
     * 静默失败不影响本地操作。
     */
    private fun triggerDeleteRemoteTrash() {
        syncScope.launch {
            try {
                syncRepository.deleteRemoteTrash()
            } catch (e: Exception) {
                Log.w("TaskRepository", "云端回收站清空失败: ${e.message}")
            }
        }
    }

    // ==================== 任务查询 ====================

    val activeTasks: Flow<List<Task>>
        get() = taskDao.getActiveTasks()

    val completedTasks: Flow<List<Task>>
        get() = taskDao.getCompletedTasks()

    suspend fun getCompletedTasksOnce(): List<Task> {
        return taskDao.getCompletedTasksOnce()
    }

    val deletedTasks: Flow<List<Task>>
        get() = taskDao.getDeletedTasks()

    suspend fun getTaskById(taskId: String): Task? {
        return taskDao.getTaskById(taskId)
    }

    fun getTaskByIdFlow(taskId: String): Flow<Task?> {
        return taskDao.getTaskByIdFlow(taskId)
    }

    // ==================== 任务创建 ====================

    suspend fun createTask(
        content: String,
        durationDays: Int,
        attachmentPath: String? = null
    ): Task {
        // The built Task is inserted and then returned unchanged, so the caller holds the exact
        // object that was written.
        val task = Task.create(content, durationDays, attachmentPath)
        taskDao.insert(task)
        // 后台同步新创建的任务到云端
        triggerBackgroundSync()
        return task
    }

    /**
     * Writes the task as given: unlike createTask and updateTask, it sets no timestamp and
     * triggers no sync.
     */
    suspend fun insert(task: Task) {
        taskDao.insert(task)
    }

    // ==================== 任务状态操作 ====================

    suspend fun completeTask(taskId: String): Task? {
        // An unknown id returns null before any write or sync; the same holds for deleteTask,
        // resetTask and restoreTask.
        val task = taskDao.getTaskById(taskId) ?: return null
        val completed = task.markCompleted()
        taskDao.update(completed)
        // 后台同步完成状态到云端
        triggerBackgroundSync()
        return completed
    }

    /**
     * Unlike deleteTask(task) below, this keeps the row and stores the result of markDeleted. That
     * change then goes out through the general sync, not a remote delete.
     */
    suspend fun deleteTask(taskId: String): Task? {
        val task = taskDao.getTaskById(taskId) ?: return null
        val deleted = task.markDeleted()
        taskDao.update(deleted)
        // 后台同步删除到云端（进入回收站）
        triggerBackgroundSync()
        return deleted
    }

    suspend fun resetTask(taskId: String): Task? {
        val task = taskDao.getTaskById(taskId) ?: return null
        val reset = task.reset()
        taskDao.update(reset)
        // 后台同步重置状态到云端
        triggerBackgroundSync()
        return reset
    }

    suspend fun updateTask(task: Task) {
        // Whatever updatedAt the caller passed is always replaced with the current time before the
        // write.
        val updated = task.copy(updatedAt = System.currentTimeMillis())
        taskDao.update(updated)
        triggerBackgroundSync()
    }

    suspend fun restoreTask(taskId: String): Task? {
        val task = taskDao.getTaskById(taskId) ?: return null
        val restored = task.restore()
        taskDao.update(restored)
        triggerBackgroundSync()
        return restored
    }

    /**
     * Removes the row locally first, then schedules the remote delete, which finishes after this
     * function has returned.
     */
    suspend fun permanentlyDeleteTask(taskId: String) {
        taskDao.deleteById(taskId)
        triggerDeleteRemoteTask(taskId)
    }

    suspend fun emptyTrash() {
        taskDao.emptyTrash()
        triggerDeleteRemoteTrash()
    }

    /**
     * 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms. No sync is triggered, so only the local table is
     * cleaned.
     */
    suspend fun cleanupOldTrashItems() {
        val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
        taskDao.deleteOldTrashItems(sevenDaysAgo)
    }

    suspend fun getActiveNonExpiredTasks(now: Long): List<Task> {
        // The 365L keeps the product Long. 365 * 86,400,000 is 31,536,000,000 ms, which would
        // overflow Int.
        val oneYearLater = now + (365L * 24 * 60 * 60 * 1000L)
        return taskDao.getTasksApproachingDeadline(now, oneYearLater)
    }

    /**
     * Sets only the flag: updatedAt is kept as read and no sync runs. A missing id returns without
     * a write.
     */
    suspend fun markNotified50Percent(taskId: String) {
        val task = taskDao.getTaskById(taskId) ?: return
        taskDao.update(task.copy(notified50Percent = true))
    }

    suspend fun markNotified80Percent(taskId: String) {
        val task = taskDao.getTaskById(taskId) ?: return
        taskDao.update(task.copy(notified80Percent = true))
    }

    suspend fun getTasksApproaching50Percent(): List<Task> {
        val result = mutableListOf<Task>()
        val now = System.currentTimeMillis()
        // Every active task whose deadline is still ahead (the 365-day window covers the longest
        // duration), so a long window reaches the progress band too.
        val activeTasks = getActiveNonExpiredTasks(now)

        activeTasks.forEach { task ->
            val progress = task.timeProgress()
            // Both ends of the band are inclusive, so a progress of 0.45 or 0.55 counts and 0.56
            // does not.
            if (progress in 0.45f..0.55f) {
                result.add(task)
            }
        }

        return result
    }

    suspend fun getTasksApproaching80Percent(): List<Task> {
        val result = mutableListOf<Task>()
        val now = System.currentTimeMillis()
        // The same tasks as the 50% check.
        val activeTasks = getActiveNonExpiredTasks(now)

        activeTasks.forEach { task ->
            val progress = task.timeProgress()
            // Closed band 0.75..0.85. A task at 0.80 is returned here and not by the 50% check,
            // because the two bands do not overlap.
            if (progress in 0.75f..0.85f) {
                result.add(task)
            }
        }

        return result
    }

    suspend fun getExpiredTasks(): List<Task> {
        return taskDao.getExpiredTasks()
    }

    /**
     * Same one-year window as getActiveNonExpiredTasks, but it starts at the given time instead of
     * the system clock.
     */
    suspend fun getActiveTasksForSimulation(simulatedNow: Long): List<Task> {
        val oneYearLater = simulatedNow + (365L * 24 * 60 * 60 * 1000L)
        return taskDao.getTasksApproachingDeadline(simulatedNow, oneYearLater)
    }

    suspend fun getTasksApproaching50Percent(simulatedNow: Long): List<Task> {
        val result = mutableListOf<Task>()
        val activeTasks = getActiveTasksForSimulation(simulatedNow)

        activeTasks.forEach { task ->
            val progress = task.timeProgress(simulatedNow)
            if (progress in 0.45f..0.55f) {
                result.add(task)
            }
        }

        return result
    }

    suspend fun getTasksApproaching80Percent(simulatedNow: Long): List<Task> {
        val result = mutableListOf<Task>()
        val activeTasks = getActiveTasksForSimulation(simulatedNow)

        activeTasks.forEach { task ->
            val progress = task.timeProgress(simulatedNow)
            if (progress in 0.75f..0.85f) {
                result.add(task)
            }
        }

        return result
    }

    suspend fun getExpiredTasks(simulatedNow: Long): List<Task> {
        return taskDao.getExpiredTasks(simulatedNow)
    }

    suspend fun getTotalCompletedCount(): Int {
        return taskDao.getTotalCompletedCount()
    }

    suspend fun getHeatmapData(): List<DateCount> {
        // Sets the start 365 days before now and uses the same DAO query as
        // getCompletedCountsByDate.
        val oneYearAgo = System.currentTimeMillis() - (365L * 24 * 60 * 60 * 1000L)
        return taskDao.getCompletedCountsByDate(oneYearAgo)
    }

    suspend fun getCompletedCountsByDate(startTime: Long): List<DateCount> {
        return taskDao.getCompletedCountsByDate(startTime)
    }

    /**
     * Hard delete by object: the row is removed locally and the remote copy is deleted by its id.
     * The id overload above only marks the task deleted.
     */
    suspend fun deleteTask(task: Task) {
        taskDao.delete(task)
        triggerDeleteRemoteTask(task.id)
    }

    suspend fun getTaskCountByStatus(status: TaskStatus): Int {
        // The DAO receives the enum's name string, so renaming a TaskStatus constant changes which
        // rows are counted.
        return taskDao.getTaskCountByStatus(status.name)
    }
}
