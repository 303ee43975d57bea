/*
 * Callback receiving the new expanded state each time a toggle happens.
 */
package com.talbetix.android.libraries.fab;

public interface OnToggleListener {
  void onToggle(boolean expanded);
}
