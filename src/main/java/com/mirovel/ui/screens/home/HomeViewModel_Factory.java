/*
 * Builds a HomeViewModel from four dependencies: a TaskRepository, a ClipboardDetector, a
 * ReminderManager and an Android Context. create keeps the four providers, and get reads each one
 * and hands the results to newInstance, so every call produces a new view model. newInstance can
 * also be called directly with ready-made dependencies.
 */
package com.mirovel.ui.screens.home;

import android.content.Context;

import com.mirovel.data.repository.TaskRepository;
import com.mirovel.notification.ReminderManager;
import com.mirovel.ui.clipboard.ClipboardDetector;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<ClipboardDetector> clipboardDetectorProvider;

  private final Provider<ReminderManager> reminderManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private so callers go through create; the four providers are only stored, so no dependency is
   * resolved until get runs.
   */
  private HomeViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<ClipboardDetector> clipboardDetectorProvider,
      Provider<ReminderManager> reminderManagerProvider, Provider<Context> contextProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.clipboardDetectorProvider = clipboardDetectorProvider;
    this.reminderManagerProvider = reminderManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // The providers are called left to right, in the same order as the HomeViewModel constructor
    // parameters. If one of them throws, the providers after it are not called and no view model
    // is built.
    return newInstance(taskRepositoryProvider.get(), clipboardDetectorProvider.get(), reminderManagerProvider.get(), contextProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<TaskRepository> taskRepositoryProvider,
      Provider<ClipboardDetector> clipboardDetectorProvider,
      Provider<ReminderManager> reminderManagerProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(taskRepositoryProvider, clipboardDetectorProvider, reminderManagerProvider, contextProvider);
  }

  public static HomeViewModel newInstance(TaskRepository taskRepository,
      ClipboardDetector clipboardDetector, ReminderManager reminderManager, Context context) {
    // The argument order must match the constructor's parameter order; each type is distinct, so a
    // swap fails to compile.
    return new HomeViewModel(taskRepository, clipboardDetector, reminderManager, context);
  }
}
