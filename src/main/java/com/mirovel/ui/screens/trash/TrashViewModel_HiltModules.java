/*
 * Registers TrashViewModel in two Dagger multibinding maps under one lazy class key. KeyModule
 * contributes a true marker, and BindsModule contributes the instance typed as ViewModel.
 */
package com.mirovel.ui.screens.trash;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TrashViewModel_HiltModules {
  private TrashViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TrashViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(TrashViewModel.class)
    @IntoMap
    public abstract ViewModel binds(TrashViewModel viewModel);
  }
}
