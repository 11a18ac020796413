/*
 * Registers ShareReceiverViewModel in two Dagger multibinding maps under one lazy class key.
 * KeyModule adds a true marker for the key, and BindsModule adds the view model under the
 * ViewModel supertype, so a lookup by that key finds it.
 */
package com.mirovel.ui.share;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ShareReceiverViewModel_HiltModules {
  private ShareReceiverViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ShareReceiverViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(ShareReceiverViewModel.class)
    @IntoMap
    public abstract ViewModel binds(ShareReceiverViewModel viewModel);
  }
}
