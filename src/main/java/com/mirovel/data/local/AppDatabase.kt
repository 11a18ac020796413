/*
 * Declares the Room database at schema version 3, with the single tasks table and TaskDao as its
 * data access. It also supplies step migrations that Room chains 1→2 then 2→3 when it opens an
 * older file, once they are registered on the builder.
 */
package com.mirovel.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mirovel.data.model.Task

@Database(entities = [Task::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao

    companion object {
        const val DATABASE_NAME = "timeflow_db"

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Booleans are stored as INTEGER, so DEFAULT 0 gives existing rows false, matching
                // the Task defaults.
                database.execSQL("ALTER TABLE tasks ADD COLUMN notified50Percent INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE tasks ADD COLUMN notified80Percent INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tasks ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                // Existing rows take their creation time as last update
                database.execSQL("UPDATE tasks SET updatedAt = createdAt WHERE updatedAt = 0")
            }
        }
    }
}
