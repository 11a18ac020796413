/*
 * Builds ProfileViewModel instances for Dagger from six providers held by the factory. Each get()
 * asks every provider for a value in a fixed order: task repository, reminder manager, user
 * preferences, auth, sync, then context. It passes those values to newInstance. The constructor is
 * private, so create is how a factory is obtained. A change to ProfileViewModel's constructor must
 * be matched in newInstance and create.
 */
package com.mirovel.ui.screens.profile;

import android.content.Context;

import com.mirovel.data.preferences.UserPreferencesRepository;
import com.mirovel.data.remote.auth.AuthRepository;
import com.mirovel.data.remote.sync.SyncRepository;
import com.mirovel.data.repository.TaskRepository;
import com.mirovel.notification.ReminderManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<ReminderManager> reminderManagerProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SyncRepository> syncRepositoryProvider;

  private final Provider<Context> appContextProvider;

  private ProfileViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<ReminderManager> reminderManagerProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SyncRepository> syncRepositoryProvider, Provider<Context> appContextProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.reminderManagerProvider = reminderManagerProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.syncRepositoryProvider = syncRepositoryProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Providers are resolved at call time, not when the factory is built, so every get()
    // constructs a new ProfileViewModel. Whether its dependencies are shared depends on each
    // provider's scope.
    return newInstance(taskRepositoryProvider.get(), reminderManagerProvider.get(), userPreferencesRepositoryProvider.get(), authRepositoryProvider.get(), syncRepositoryProvider.get(), appContextProvider.get());
  }

  /**
   * Static entry point, needed because the constructor is private. It only stores the providers
   * and calls none of them, so building the factory does no dependency work.
   */
  public static ProfileViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<ReminderManager> reminderManagerProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SyncRepository> syncRepositoryProvider, Provider<Context> appContextProvider) {
    return new ProfileViewModel_Factory(taskRepositoryProvider, reminderManagerProvider, userPreferencesRepositoryProvider, authRepositoryProvider, syncRepositoryProvider, appContextProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller already holds, without going
   * through providers. The argument order must match ProfileViewModel's constructor.
   */
  public static ProfileViewModel newInstance(TaskRepository taskRepository,
      ReminderManager reminderManager, UserPreferencesRepository userPreferencesRepository,
      AuthRepository authRepository, SyncRepository syncRepository, Context appContext) {
    return new ProfileViewModel(taskRepository, reminderManager, userPreferencesRepository, authRepository, syncRepository, appContext);
  }
}
