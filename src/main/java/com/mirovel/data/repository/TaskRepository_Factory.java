/*
 * Supplies TaskRepository instances to Dagger from a TaskDao provider and a SyncRepository
 * provider. create stores the two providers, and get pulls a value from each and passes them to
 * newInstance in constructor order.
 */
package com.mirovel.data.repository;

import com.mirovel.data.local.TaskDao;
import com.mirovel.data.remote.sync.SyncRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TaskRepository_Factory implements Factory<TaskRepository> {
  private final Provider<TaskDao> taskDaoProvider;

  private final Provider<SyncRepository> syncRepositoryProvider;

  private TaskRepository_Factory(Provider<TaskDao> taskDaoProvider,
      Provider<SyncRepository> syncRepositoryProvider) {
    this.taskDaoProvider = taskDaoProvider;
    this.syncRepositoryProvider = syncRepositoryProvider;
  }

  @Override
  public TaskRepository get() {
    // Each call resolves both dependencies again and builds a new TaskRepository.
    return newInstance(taskDaoProvider.get(), syncRepositoryProvider.get());
  }

  public static TaskRepository_Factory create(Provider<TaskDao> taskDaoProvider,
      Provider<SyncRepository> syncRepositoryProvider) {
    return new TaskRepository_Factory(taskDaoProvider, syncRepositoryProvider);
  }

  public static TaskRepository newInstance(TaskDao taskDao, SyncRepository syncRepository) {
    return new TaskRepository(taskDao, syncRepository);
  }
}
