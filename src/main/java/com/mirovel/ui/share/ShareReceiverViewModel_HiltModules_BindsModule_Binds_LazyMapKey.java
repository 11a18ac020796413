/*
 * Supplies ShareReceiverViewModel's qualified name as the string key for BindsModule's lazy map
 * entry.
 */
package com.mirovel.ui.share;

public final class ShareReceiverViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.mirovel.ui.share.ShareReceiverViewModel";

  static ShareReceiverViewModel keepFieldType;
}
