/*
 * Builds TrashViewModel instances for Dagger from one TaskRepository provider. create wraps the
 * provider in a factory, and get resolves it and passes the result to newInstance.
 */
package com.mirovel.ui.screens.trash;

import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TrashViewModel_Factory implements Factory<TrashViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private TrashViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  @Override
  public TrashViewModel get() {
    // The repository is fetched on each call, so every get() returns a new TrashViewModel.
    return newInstance(taskRepositoryProvider.get());
  }

  public static TrashViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider) {
    return new TrashViewModel_Factory(taskRepositoryProvider);
  }

  public static TrashViewModel newInstance(TaskRepository taskRepository) {
    return new TrashViewModel(taskRepository);
  }
}
