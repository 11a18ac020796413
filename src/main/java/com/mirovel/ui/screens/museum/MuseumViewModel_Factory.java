/*
 * Builds a MuseumViewModel from a TaskRepository. create stores the repository provider, and each
 * get call reads one repository from it and passes it to newInstance, so every get returns a new
 * view model.
 */
package com.mirovel.ui.screens.museum;

import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MuseumViewModel_Factory implements Factory<MuseumViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  /**
   * Private so callers go through create; the provider is stored but not read until get.
   */
  private MuseumViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  @Override
  public MuseumViewModel get() {
    return newInstance(taskRepositoryProvider.get());
  }

  public static MuseumViewModel_Factory create(Provider<TaskRepository> taskRepositoryProvider) {
    return new MuseumViewModel_Factory(taskRepositoryProvider);
  }

  public static MuseumViewModel newInstance(TaskRepository taskRepository) {
    return new MuseumViewModel(taskRepository);
  }
}
