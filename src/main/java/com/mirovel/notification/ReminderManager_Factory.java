/*
 * Builds ReminderManager objects for Dagger by calling the ReminderManager constructor with a
 * Context, a TaskRepository and a UserPreferencesRepository. create keeps the three providers, get
 * draws one value from each per call, and newInstance performs the construction.
 * AppModule_ProvideReminderManagerFactory needs the same three dependencies but obtains its
 * instance through the AppModule method instead of the constructor.
 */
package com.mirovel.notification;

import android.content.Context;

import com.mirovel.data.preferences.UserPreferencesRepository;
import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReminderManager_Factory implements Factory<ReminderManager> {
  private final Provider<Context> contextProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private ReminderManager_Factory(Provider<Context> contextProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public ReminderManager get() {
    // Every call produces a new ReminderManager, because this class does no scoping or caching.
    return newInstance(contextProvider.get(), taskRepositoryProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static ReminderManager_Factory create(Provider<Context> contextProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new ReminderManager_Factory(contextProvider, taskRepositoryProvider, userPreferencesRepositoryProvider);
  }

  public static ReminderManager newInstance(Context context, TaskRepository taskRepository,
      UserPreferencesRepository userPreferencesRepository) {
    // No null check is applied here, unlike the module-method route, because a constructor call
    // cannot return null.
    return new ReminderManager(context, taskRepository, userPreferencesRepository);
  }
}
