/*
 * Gives TrashViewModel's qualified name as the string key for BindsModule's lazy map entry.
 */
package com.mirovel.ui.screens.trash;

public final class TrashViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.mirovel.ui.screens.trash.TrashViewModel";

  static TrashViewModel keepFieldType;
}
