/*
 * Supplies ProfileViewModel's qualified name as the string key for BindsModule's lazy map entry.
 */
package com.mirovel.ui.screens.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.mirovel.ui.screens.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
