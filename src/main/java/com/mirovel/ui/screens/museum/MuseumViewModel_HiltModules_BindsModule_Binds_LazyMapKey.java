/*
 * Holds the class-key name as a string, while keepFieldType keeps the MuseumViewModel type
 * referenced.
 */
package com.mirovel.ui.screens.museum;

public final class MuseumViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MuseumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.museum.MuseumViewModel";
}
