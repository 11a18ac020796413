/*
 * Supplies KeyModule's constant true as a Boolean through one shared factory instance; get and the
 * static provide both delegate to KeyModule.provide.
 */
package com.mirovel.ui.screens.create;

import dagger.internal.Factory;

public final class CreateTaskViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateTaskViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreateTaskViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays creating INSTANCE until create first reads it, and JVM class
   * initialization runs that creation once.
   */
  private static final class InstanceHolder {
    static final CreateTaskViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateTaskViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
