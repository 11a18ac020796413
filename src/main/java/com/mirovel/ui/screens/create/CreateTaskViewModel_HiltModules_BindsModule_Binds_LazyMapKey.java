/*
 * Holds the class-key name as a string, while keepFieldType keeps the CreateTaskViewModel type
 * referenced.
 */
package com.mirovel.ui.screens.create;

public final class CreateTaskViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CreateTaskViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.create.CreateTaskViewModel";
}
