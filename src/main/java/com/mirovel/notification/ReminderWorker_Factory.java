/*
 * Creates ReminderWorker instances from two kinds of input. The caller passes a Context and
 * WorkerParameters when the worker is created, and a TaskRepository and a
 * UserPreferencesRepository come from stored providers. Unlike the other factories, this class
 * does not implement Factory, because get needs those per-run arguments. create stores the
 * providers, and newInstance calls the worker constructor.
 */
package com.mirovel.notification;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.mirovel.data.preferences.UserPreferencesRepository;
import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Provider;

public final class ReminderWorker_Factory {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private ReminderWorker_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  /**
   * Context and workerParams come first in the constructor call, ahead of the two repositories,
   * which are resolved again for each worker.
   */
  public ReminderWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, taskRepositoryProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static ReminderWorker_Factory create(
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new ReminderWorker_Factory(taskRepositoryProvider, userPreferencesRepositoryProvider);
  }

  public static ReminderWorker newInstance(Context context, WorkerParameters workerParams,
      TaskRepository taskRepository, UserPreferencesRepository userPreferencesRepository) {
    return new ReminderWorker(context, workerParams, taskRepository, userPreferencesRepository);
  }
}
