/*
 * Supplies a ReminderManager to Dagger through AppModule's provideReminderManager method instead
 * of a constructor call. The factory holds providers for a Context, a TaskRepository and a
 * UserPreferencesRepository. get resolves all three on each call and passes them to the static
 * provideReminderManager, which forwards them to the module and rejects a null result.
 */
package com.mirovel.di;

import android.content.Context;

import com.mirovel.data.preferences.UserPreferencesRepository;
import com.mirovel.data.repository.TaskRepository;
import com.mirovel.notification.ReminderManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideReminderManagerFactory implements Factory<ReminderManager> {
  private final Provider<Context> contextProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private AppModule_ProvideReminderManagerFactory(Provider<Context> contextProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public ReminderManager get() {
    // The argument order must match provideReminderManager: context first, then the task
    // repository, then the preferences repository.
    return provideReminderManager(contextProvider.get(), taskRepositoryProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static AppModule_ProvideReminderManagerFactory create(Provider<Context> contextProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new AppModule_ProvideReminderManagerFactory(contextProvider, taskRepositoryProvider, userPreferencesRepositoryProvider);
  }

  public static ReminderManager provideReminderManager(Context context,
      TaskRepository taskRepository, UserPreferencesRepository userPreferencesRepository) {
    // The module method runs on the static AppModule.INSTANCE field, and a null return raises a
    // NullPointerException here rather than being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReminderManager(context, taskRepository, userPreferencesRepository));
  }
}
