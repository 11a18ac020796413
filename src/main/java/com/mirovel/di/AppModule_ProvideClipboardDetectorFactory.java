/*
 * Provides a ClipboardDetector to Dagger by delegating to AppModule's provideClipboardDetector
 * method, using a Context taken from the stored provider. get resolves the Context on each call
 * and routes through the static provideClipboardDetector, which callers can also use directly.
 */
package com.mirovel.di;

import android.content.Context;

import com.mirovel.ui.clipboard.ClipboardDetector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideClipboardDetectorFactory implements Factory<ClipboardDetector> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideClipboardDetectorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClipboardDetector get() {
    return provideClipboardDetector(contextProvider.get());
  }

  public static AppModule_ProvideClipboardDetectorFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideClipboardDetectorFactory(contextProvider);
  }

  public static ClipboardDetector provideClipboardDetector(Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so a null never enters
    // the graph as a ClipboardDetector.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideClipboardDetector(context));
  }
}
