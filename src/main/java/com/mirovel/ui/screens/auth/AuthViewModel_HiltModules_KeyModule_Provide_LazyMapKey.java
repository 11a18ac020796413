/*
 * Holds the AuthViewModel class name that serves as KeyModule's lazy map key.
 */
package com.mirovel.ui.screens.auth;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "com.mirovel.ui.screens.auth.AuthViewModel";
}
