/*
 * Builds a CreateTaskViewModel from a TaskRepository. create stores the repository provider, and
 * each get call reads one repository from it and passes it to newInstance, so every get returns a
 * new view model.
 */
package com.mirovel.ui.screens.create;

import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CreateTaskViewModel_Factory implements Factory<CreateTaskViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  /**
   * Private so callers go through create; the provider is stored but not read until get.
   */
  private CreateTaskViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  @Override
  public CreateTaskViewModel get() {
    return newInstance(taskRepositoryProvider.get());
  }

  public static CreateTaskViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider) {
    return new CreateTaskViewModel_Factory(taskRepositoryProvider);
  }

  public static CreateTaskViewModel newInstance(TaskRepository taskRepository) {
    return new CreateTaskViewModel(taskRepository);
  }
}
