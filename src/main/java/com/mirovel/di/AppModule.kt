package com.mirovel.di

import android.content.Context
import androidx.room.Room
import com.mirovel.R
import com.mirovel.data.local.AppDatabase
import com.mirovel.data.local.TaskDao
import com.mirovel.data.preferences.UserPreferencesRepository
import com.mirovel.data.repository.TaskRepository
import com.mirovel.notification.ReminderManager
import com.mirovel.ui.clipboard.ClipboardDetector
import com.russhwolf.settings.SharedPreferencesSettings
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        return Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.DATABASE_NAME)
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
            .build()
    }

    @Provides
    fun provideTaskDao(database: AppDatabase): TaskDao {
        return database.taskDao()
    }

    /**
     * URL and key come from res/values/supabase.xml. The session and PKCE code verifier are kept in
     * the app's own SharedPreferences: auth-kt's default storage and its lifecycle callbacks need
     * androidx.startup initializers, which are not run everywhere the app runs. Without the
     * callbacks the status leaves Initializing as soon as the stored session has been loaded.
     */
    @Provides
    @Singleton
    fun provideSupabaseClient(@ApplicationContext context: Context): SupabaseClient {
        val settings = SharedPreferencesSettings(
            context.getSharedPreferences("supabase_auth", Context.MODE_PRIVATE)
        )
        return createSupabaseClient(
            supabaseUrl = context.getString(R.string.supabase_url),
            supabaseKey = context.getString(R.string.supabase_anon_key)
        ) {
            install(Auth) {
                sessionManager = SettingsSessionManager(settings)
                codeVerifierCache = SettingsCodeVerifierCache(settings)
                enableLifecycleCallbacks = false
            }
            install(Postgrest) { serializer = KotlinXSerializer(Json { encodeDefaults = true }) }
        }
    }

    @Provides
    @Singleton
    fun providePostgrest(client: SupabaseClient): Postgrest {
        return client.postgrest
    }

    @Provides
    @Singleton
    fun provideClipboardDetector(@ApplicationContext context: Context): ClipboardDetector {
        return ClipboardDetector(context)
    }

    @Provides
    @Singleton
    fun provideReminderManager(
        @ApplicationContext context: Context,
        taskRepository: TaskRepository,
        userPreferencesRepository: UserPreferencesRepository
    ): ReminderManager {
        return ReminderManager(context, taskRepository, userPreferencesRepository)
    }
}
