/*
 * Keeps the local task table and a Supabase Postgrest "tasks" table, scoped to the signed-in user,
 * in step with each other. Each public operation first asks the auth repository for the current
 * user id and returns NotLoggedIn if there is none. It then does its database and network work on
 * the IO dispatcher and turns a caught exception into an Error carrying a user-facing message.
 * fullSync reads both sides, merges them by id with last-write-wins on updatedAt, and writes
 * cloud-newer tasks into the DAO before upserting the rest to the cloud. The other operations push
 * all local tasks or one task, or delete cloud rows by id or by DELETED status, without reading
 * anything back.
 */
package com.mirovel.data.remote.sync

import android.util.Log
import com.mirovel.data.local.TaskDao
import com.mirovel.data.model.Task
import com.mirovel.data.remote.auth.AuthRepository
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance is handed out by the injector, so every caller uses the same DAO, Postgrest
 * client and auth repository.
 */
@Singleton
class SyncRepository @Inject constructor(
    private val taskDao: TaskDao,
    private val postgrest: Postgrest,
    private val authRepository: AuthRepository
) {
    companion object {
        private const val TAG = "SyncRepository"
        /**
         * Every select, upsert and delete below targets this table name, so it has to match the
         * remote table.
         */
        private const val TABLE_TASKS = "tasks"
    }

    /**
     * Each public method reports its outcome as one of these three cases, so callers can branch
     * with an exhaustive when.
     */
    sealed class SyncResult {
        /**
         * 同步成功
         * @param uploadedCount 本次上传（Local → Cloud）的 Task 数量
         * @param downloadedCount 本次下载（Cloud → Local）的 Task 数量
         * @param conflictsResolved 解决的冲突数量
         */
        data class Success(
            val uploadedCount: Int,
            val downloadedCount: Int,
            val conflictsResolved: Int
        ) : SyncResult()

        /** 用户未登录，跳过同步 */
        data object NotLoggedIn : SyncResult()

        /**
         * 同步失败
         * @param message 已映射的中文错误提示
         */
        data class Error(val message: String) : SyncResult()
    }

    /**
     * 执行全量同步
     *
     * 流程：
     * 1. 检查用户登录状态
     * 2. 获取云端所有数据
     * 3. 获取本地所有数据
     * 4. 合并数据（updated_at 较新者胜出）
     * 5. 更新本地数据库（Cloud → Local）
     * 6. 推送本地变更到云端（Local → Cloud）
     *
     * @return SyncResult
     */
    suspend fun fullSync(): SyncResult = withContext(Dispatchers.IO) {
        // The login check runs before the try block, so a missing user is neither logged as an
        // error nor passed through mapSyncError.
        val userId = authRepository.getCurrentUserId()
        if (userId == null) {
            Log.d(TAG, "未登录，跳过同步")
            return@withContext SyncResult.NotLoggedIn
        }

        try {
            Log.d(TAG, "开始全量同步 userId=$userId")

            // 1. 获取云端数据
            val remoteTasks = fetchRemoteTasks(userId)
            Log.d(TAG, "云端念头数: ${remoteTasks.size}")

            // 2. 获取本地数据
            val localTasks = taskDao.getAllTasks()
            Log.d(TAG, "本地念头数: ${localTasks.size}")

            // 3. 合并数据
            val mergeResult = merge(localTasks, remoteTasks, userId)

            // 4. 更新本地数据库（Cloud → Local）
            if (mergeResult.tasksToUpdateLocal.isNotEmpty()) {
                // Local writes happen before the upload. If the upload then throws, the downloaded
                // tasks stay stored locally even though Error is returned, and the next fullSync
                // merges again from that state.
                taskDao.insertAll(mergeResult.tasksToUpdateLocal)
            }

            // 5. 推送本地变更到云端（Local → Cloud）
            if (mergeResult.tasksToUpload.isNotEmpty()) {
                upsertRemoteTasks(mergeResult.tasksToUpload)
            }

            // Counts are taken from the merge, not from server replies. uploadedCount also
            // includes tasks whose timestamps were equal on both sides.
            val result = SyncResult.Success(
                uploadedCount = mergeResult.tasksToUpload.size,
                downloadedCount = mergeResult.tasksToUpdateLocal.size,
                conflictsResolved = mergeResult.conflictsResolved
            )

            Log.d(TAG, "同步完成: 上传${result.uploadedCount}, 下载${result.downloadedCount}, 冲突${result.conflictsResolved}")
            return@withContext result
        } catch (e: Exception) {
            Log.e(TAG, "同步失败", e)
            return@withContext SyncResult.Error(mapSyncError(e))
        }
    }

    /**
     * 推送本地变更到云端（不拉取云端数据）
     */
    suspend fun pushLocalChanges(): SyncResult = withContext(Dispatchers.IO) {
        val userId = authRepository.getCurrentUserId()
            ?: return@withContext SyncResult.NotLoggedIn

        try {
            val localTasks = taskDao.getAllTasks()
            // Every local task is mapped, whatever its status. The upsert replaces cloud rows with
            // the same key without comparing updatedAt.
            val remoteTasks = localTasks.map { TaskMapper.toRemote(it, userId) }
            // With no local tasks, no request is sent and Success with zero uploads is still
            // returned.
            if (remoteTasks.isNotEmpty()) {
                upsertRemoteTasks(remoteTasks)
            }
            SyncResult.Success(
                uploadedCount = remoteTasks.size,
                downloadedCount = 0,
                conflictsResolved = 0
            )
        } catch (e: Exception) {
            Log.e(TAG, "推送失败", e)
            SyncResult.Error(mapSyncError(e))
        }
    }

    /**
     * 推送单条本地 Task 到云端
     */
    suspend fun pushSingleTask(task: Task): SyncResult = withContext(Dispatchers.IO) {
        val userId = authRepository.getCurrentUserId()
            ?: return@withContext SyncResult.NotLoggedIn
        try {
            val remoteTask = TaskMapper.toRemote(task, userId)
            // Uses the same upsert call as the batch path, with a one-element list.
            postgrest[TABLE_TASKS].upsert(listOf(remoteTask))
            Log.d(TAG, "单条同步成功: taskId=${task.id}")
            SyncResult.Success(uploadedCount = 1, downloadedCount = 0, conflictsResolved = 0)
        } catch (e: Exception) {
            Log.w(TAG, "单条同步失败: taskId=${task.id}, ${e.message}")
            SyncResult.Error(mapSyncError(e))
        }
    }

    /**
     * 删除云端的单条 Task（硬删除）
     */
    suspend fun deleteRemoteTask(taskId: String): SyncResult = withContext(Dispatchers.IO) {
        val userId = authRepository.getCurrentUserId()
            ?: return@withContext SyncResult.NotLoggedIn
        try {
            // Matching on both id and user_id limits the delete to the current user's row. No
            // affected-row count is checked, so an id with no cloud row still yields Success.
            postgrest[TABLE_TASKS].delete {
                filter {
                    eq("id", taskId)
                    eq("user_id", userId)
                }
            }
            Log.d(TAG, "云端删除成功: taskId=$taskId")
            SyncResult.Success(uploadedCount = 0, downloadedCount = 0, conflictsResolved = 0)
        } catch (e: Exception) {
            Log.w(TAG, "云端删除失败: taskId=$taskId, ${e.message}")
            SyncResult.Error(mapSyncError(e))
        }
    }

    /**
     * 清空云端回收站中所有 DELETED 状态的 Task
     */
    suspend fun deleteRemoteTrash(): SyncResult = withContext(Dispatchers.IO) {
        val userId = authRepository.getCurrentUserId()
            ?: return@withContext SyncResult.NotLoggedIn
        try {
            // Removes every cloud row of this user whose status column equals the literal DELETED,
            // whether or not the local copies were already removed.
            postgrest[TABLE_TASKS].delete {
                filter {
                    eq("user_id", userId)
                    eq("status", "DELETED")
                }
            }
            Log.d(TAG, "云端回收站清空成功")
            SyncResult.Success(uploadedCount = 0, downloadedCount = 0, conflictsResolved = 0)
        } catch (e: Exception) {
            Log.w(TAG, "云端回收站清空失败: ${e.message}")
            SyncResult.Error(mapSyncError(e))
        }
    }

    /**
     * 获取云端所有 Task
     */
    private suspend fun fetchRemoteTasks(userId: String): List<RemoteTask> {
        // Only rows with this user's user_id are fetched. A decoding failure throws into
        // fullSync's catch block.
        return postgrest[TABLE_TASKS]
            .select {
                filter {
                    eq("user_id", userId)
                }
            }
            .decodeList<RemoteTask>()
    }

    /**
     * 批量 Upsert 到云端
     */
    private suspend fun upsertRemoteTasks(tasks: List<RemoteTask>) {
        // The whole list goes out in one request, so one failure fails the entire batch.
        postgrest[TABLE_TASKS].upsert(tasks)
    }

    /**
     * 合并本地和云端数据
     *
     * 策略："last-write-wins"
     * - 以 id 为 key 分组
     * - 单端存在：保留
     * - 双端存在：以 updated_at 较新者为准
     */
    private fun merge(
        localTasks: List<Task>,
        remoteTasks: List<RemoteTask>,
        userId: String
    ): MergeResult {
        // associateBy keeps the last task for a repeated id. The remote map is mutable because
        // matched ids are removed from it, which leaves only cloud-only tasks for the final loop.
        val localMap = localTasks.associateBy { it.id }.toMutableMap()
        val remoteMap = remoteTasks.associateBy { it.id }.toMutableMap()

        val tasksToUpload = mutableListOf<RemoteTask>()
        val tasksToUpdateLocal = mutableListOf<Task>()
        var conflictsResolved = 0

        // 双端存在的 Task，解决冲突
        localMap.forEach { (id, localTask) ->
            val remoteTask = remoteMap.remove(id)
            if (remoteTask != null) {
                // 双端都有，比较 updated_at
                if (localTask.updatedAt >= remoteTask.updatedAt) {
                    // 本地较新或相同，上传本地版本
                    tasksToUpload.add(TaskMapper.toRemote(localTask, userId))
                } else {
                    // 云端较新，更新本地
                    val localVersionOfRemoteData = TaskMapper.toLocal(remoteTask)
                    tasksToUpdateLocal.add(localVersionOfRemoteData)
                }
                conflictsResolved++
            } else {
                // 只有本地有，上传到云端
                tasksToUpload.add(TaskMapper.toRemote(localTask, userId))
            }
        }

        // 只有云端有的 Task，更新本地
        remoteMap.forEach { (_, remoteTask) ->
            tasksToUpdateLocal.add(TaskMapper.toLocal(remoteTask))
        }

        return MergeResult(tasksToUpload, tasksToUpdateLocal, conflictsResolved)
    }

    /**
     * 映射网络错误信息为用户可读的中文提示
     */
    private fun mapSyncError(e: Exception): String {
        // A null message falls back to a generic text, so the checks below always have a string to
        // search.
        val message = e.message ?: "未知错误"
        return when {
            // The network check comes first. An HttpRequestException is therefore reported as a
            // connection problem even if its message contains 401, 403 or 429.
            e is HttpRequestException ||
            message.contains("network", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ->
                "网络连接失败，请检查网络后重试"
            // These are plain substring checks on the whole message text, not a read of a status
            // field.
            message.contains("401") || message.contains("403") ->
                "认证已过期，请重新登录"
            message.contains("429") ->
                "请求过于频繁，请稍后重试"
            else -> "同步失败: $message"
        }
    }

    /**
     * 合并结果（内部使用）
     */
    private data class MergeResult(
        val tasksToUpload: List<RemoteTask>,
        val tasksToUpdateLocal: List<Task>,
        val conflictsResolved: Int
    )
}
