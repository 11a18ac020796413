/*
 * Declares the one method through which a MainActivity instance receives its injected members.
 */
package com.mirovel.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
