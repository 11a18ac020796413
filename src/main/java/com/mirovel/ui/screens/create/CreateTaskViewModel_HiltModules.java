/*
 * Registers CreateTaskViewModel in two Dagger multibinding maps keyed lazily by the same class:
 * BindsModule adds the injected instance to a ViewModel map, and KeyModule adds true to a Boolean
 * map.
 */
package com.mirovel.ui.screens.create;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateTaskViewModel_HiltModules {
  /**
   * Private because the outer class only holds the two nested modules and is never instantiated.
   */
  private CreateTaskViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateTaskViewModel.class)
    public abstract ViewModel binds(CreateTaskViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateTaskViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
