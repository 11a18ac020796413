/*
 * Builds ShareReceiverViewModel instances for Dagger from a TaskRepository provider and a Context
 * provider. create stores both providers without calling them. get resolves both on every call and
 * passes the results to newInstance, repository first and context second.
 */
package com.mirovel.ui.share;

import android.content.Context;

import com.mirovel.data.repository.TaskRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareReceiverViewModel_Factory implements Factory<ShareReceiverViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<Context> contextProvider;

  private ShareReceiverViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<Context> contextProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ShareReceiverViewModel get() {
    // Each call resolves both providers again and constructs a new ShareReceiverViewModel.
    return newInstance(taskRepositoryProvider.get(), contextProvider.get());
  }

  public static ShareReceiverViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider, Provider<Context> contextProvider) {
    return new ShareReceiverViewModel_Factory(taskRepositoryProvider, contextProvider);
  }

  /**
   * Builds the view model directly when the dependencies are already in hand. The argument order
   * follows ShareReceiverViewModel's constructor.
   */
  public static ShareReceiverViewModel newInstance(TaskRepository taskRepository,
      Context context) {
    return new ShareReceiverViewModel(taskRepository, context);
  }
}
