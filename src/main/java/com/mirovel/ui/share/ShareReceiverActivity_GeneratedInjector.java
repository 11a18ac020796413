/*
 * Interface a Dagger component implements to inject members into a ShareReceiverActivity.
 */
package com.mirovel.ui.share;

public interface ShareReceiverActivity_GeneratedInjector {
  void injectShareReceiverActivity(ShareReceiverActivity shareReceiverActivity);
}
