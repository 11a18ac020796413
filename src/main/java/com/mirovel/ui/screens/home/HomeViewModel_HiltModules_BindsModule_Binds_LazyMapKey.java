/*
 * Holds the class-key name as a string, while keepFieldType keeps the HomeViewModel type
 * referenced.
 */
package com.mirovel.ui.screens.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.home.HomeViewModel";
}
