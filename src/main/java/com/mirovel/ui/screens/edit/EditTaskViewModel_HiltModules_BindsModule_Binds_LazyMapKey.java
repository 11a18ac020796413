/*
 * Holds the class-key name as a string, while keepFieldType keeps the EditTaskViewModel type
 * referenced.
 */
package com.mirovel.ui.screens.edit;

public final class EditTaskViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static EditTaskViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.edit.EditTaskViewModel";
}
