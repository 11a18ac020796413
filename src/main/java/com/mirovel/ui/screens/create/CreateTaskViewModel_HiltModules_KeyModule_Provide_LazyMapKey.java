/*
 * Holds the class-key name as a string for the KeyModule entry, while keepFieldType keeps the type
 * referenced.
 */
package com.mirovel.ui.screens.create;

public final class CreateTaskViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CreateTaskViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.create.CreateTaskViewModel";
}
