/*
 * Supplies KeyModule's constant true as a Boolean through one shared factory instance; get and the
 * static provide both delegate to KeyModule.provide.
 */
package com.mirovel.ui.screens.edit;

import dagger.internal.Factory;

public final class EditTaskViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EditTaskViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EditTaskViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays creating INSTANCE until create first reads it, and JVM class
   * initialization runs that creation once.
   */
  private static final class InstanceHolder {
    static final EditTaskViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EditTaskViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
