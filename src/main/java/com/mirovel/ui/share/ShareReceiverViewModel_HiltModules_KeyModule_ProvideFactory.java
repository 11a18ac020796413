/*
 * Wraps KeyModule.provide as a Dagger Factory of Boolean. get and the static provide both delegate
 * to it, so the value is always true.
 */
package com.mirovel.ui.share;

import dagger.internal.Factory;

public final class ShareReceiverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ShareReceiverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ShareReceiverViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays creating the shared, stateless instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final ShareReceiverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShareReceiverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
