/*
 * Registers ProfileViewModel in two Dagger multibinding maps under the same lazy class key.
 * KeyModule adds a true flag marking the key as present, and BindsModule adds the view model typed
 * as ViewModel.
 */
package com.mirovel.ui.screens.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(ProfileViewModel.class)
    @IntoMap
    public abstract ViewModel binds(ProfileViewModel viewModel);
  }
}
