/*
 * Registers ReminderWorker_AssistedFactory in a map of WorkerAssistedFactory values, keyed by the
 * worker's fully qualified class name. A lookup with that string yields the factory that builds
 * ReminderWorker.
 */
package com.mirovel.notification;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ReminderWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.mirovel.notification.ReminderWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ReminderWorker_AssistedFactory factory);
}
