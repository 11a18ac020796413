/*
 * Holds the class-key name as a string for the KeyModule entry, while keepFieldType keeps the type
 * referenced.
 */
package com.mirovel.ui.screens.edit;

public final class EditTaskViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EditTaskViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.edit.EditTaskViewModel";
}
