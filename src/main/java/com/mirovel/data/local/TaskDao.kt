/*
 * Defines the Room queries over the tasks table. Status is a plain string, and the queries split
 * rows by the literals 'ACTIVE', 'COMPLETED' and 'DELETED', which must match what Task writes.
 * Methods returning Flow re-emit whenever the table changes, while suspend methods read or write
 * once. Moving a task to trash only changes its status, but the delete queries remove rows for
 * good.
 */
package com.mirovel.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.mirovel.data.model.Task
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' ORDER BY deadlineAt ASC")
    fun getActiveTasks(): Flow<List<Task>>

    @Query("SELECT * FROM tasks WHERE status = 'COMPLETED' ORDER BY completedAt DESC")
    fun getCompletedTasks(): Flow<List<Task>>

    @Query("SELECT * FROM tasks WHERE status = 'DELETED' ORDER BY deletedAt DESC")
    fun getDeletedTasks(): Flow<List<Task>>

    @Query("SELECT * FROM tasks WHERE id = :taskId")
    suspend fun getTaskById(taskId: String): Task?

    @Query("SELECT * FROM tasks WHERE id = :taskId")
    fun getTaskByIdFlow(taskId: String): Flow<Task?>

    /**
     * REPLACE means a task whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: Task)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<Task>)

    /**
     * Matches by the primary key id, and if no row has that id nothing changes.
     */
    @Update
    suspend fun update(task: Task)

    @Delete
    suspend fun delete(task: Task)

    @Query("DELETE FROM tasks WHERE id = :taskId")
    suspend fun deleteById(taskId: String)

    /**
     * Removes only trashed rows whose deletedAt is strictly before threshold. For example, a
     * threshold one day ago keeps items trashed within the last day.
     */
    @Query("DELETE FROM tasks WHERE status = 'DELETED' AND deletedAt < :threshold")
    suspend fun deleteOldTrashItems(threshold: Long)

    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' AND deadlineAt < :now")
    suspend fun getExpiredTasks(now: Long = System.currentTimeMillis()): List<Task>

    @Query("SELECT COUNT(*) FROM tasks WHERE status = :status")
    suspend fun getTaskCountByStatus(status: String): Int

    @Query("SELECT COUNT(*) FROM tasks WHERE status = 'COMPLETED'")
    suspend fun getTotalCompletedCount(): Int

    /**
     * BETWEEN includes both ends, so a completion exactly at startTime or endTime counts.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE status = 'COMPLETED' AND completedAt BETWEEN :startTime AND :endTime")
    suspend fun getCompletedCountInRange(startTime: Long, endTime: Long): Int

    /**
     * Both bounds exclude their limit, so a task already past due or due exactly at threshold is
     * left out.
     */
    @Query("SELECT * FROM tasks WHERE status = 'ACTIVE' AND deadlineAt < :threshold AND deadlineAt > :now")
    suspend fun getTasksApproachingDeadline(now: Long, threshold: Long): List<Task>

    @Query("SELECT * FROM tasks ORDER BY createdAt DESC")
    suspend fun getAllTasks(): List<Task>

    @Query("SELECT * FROM tasks WHERE status = 'COMPLETED' ORDER BY completedAt DESC")
    suspend fun getCompletedTasksOnce(): List<Task>

    /**
     * Rows must be strictly newer than the cursor and come oldest first, so passing the last
     * updatedAt already seen skips earlier rows.
     */
    @Query("SELECT * FROM tasks WHERE updatedAt > :sinceTimestamp ORDER BY updatedAt ASC")
    suspend fun getTasksUpdatedSince(sinceTimestamp: Long): List<Task>

    @Query("DELETE FROM tasks")
    suspend fun deleteAll()

    @Query("DELETE FROM tasks WHERE status = 'DELETED'")
    suspend fun emptyTrash()

    /**
     * completedAt is in milliseconds, so it is divided down to seconds for SQLite date(), which
     * returns a local 'YYYY-MM-DD' string. For example, 1,700,000,000,000 ms becomes 1,700,000,000
     * s. Days with no completions produce no row.
     */
    @Query("SELECT date(completedAt / 1000, 'unixepoch', 'localtime') AS date, COUNT(*) AS count FROM tasks WHERE status = 'COMPLETED' AND completedAt >= :startTime GROUP BY date ORDER BY date ASC")
    suspend fun getCompletedCountsByDate(startTime: Long): List<DateCount>
}
