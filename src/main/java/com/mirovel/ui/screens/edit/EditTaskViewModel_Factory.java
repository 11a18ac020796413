/*
 * Builds an EditTaskViewModel from a TaskRepository and a SavedStateHandle. create stores both
 * providers, and each get call reads one value from each and passes them to newInstance. Every
 * call therefore yields a new view model, holding whatever handle the provider supplies at that
 * moment.
 */
package com.mirovel.ui.screens.edit;

import androidx.lifecycle.SavedStateHandle;

import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EditTaskViewModel_Factory implements Factory<EditTaskViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Private so callers go through create; neither provider is read here, so nothing is resolved
   * before get.
   */
  private EditTaskViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public EditTaskViewModel get() {
    // Java evaluates arguments left to right, so the repository provider is asked before the
    // saved-state provider.
    return newInstance(taskRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static EditTaskViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new EditTaskViewModel_Factory(taskRepositoryProvider, savedStateHandleProvider);
  }

  public static EditTaskViewModel newInstance(TaskRepository taskRepository,
      SavedStateHandle savedStateHandle) {
    return new EditTaskViewModel(taskRepository, savedStateHandle);
  }
}
