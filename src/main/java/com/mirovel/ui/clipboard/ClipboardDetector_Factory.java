/*
 * Builds ClipboardDetector instances for Dagger by calling the constructor with a Context that get
 * takes from the stored provider on each call. AppModule_ProvideClipboardDetectorFactory supplies
 * the same type through the module method instead.
 */
package com.mirovel.ui.clipboard;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClipboardDetector_Factory implements Factory<ClipboardDetector> {
  private final Provider<Context> contextProvider;

  private ClipboardDetector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClipboardDetector get() {
    return newInstance(contextProvider.get());
  }

  public static ClipboardDetector_Factory create(Provider<Context> contextProvider) {
    return new ClipboardDetector_Factory(contextProvider);
  }

  public static ClipboardDetector newInstance(Context context) {
    return new ClipboardDetector(context);
  }
}
