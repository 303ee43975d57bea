/*
 * Callback invoked with the floating action button chosen from a menu.
 */
package com.talbetix.android.libraries.fab;

public interface OnFloatingActionMenuSelectedListener {
  void onFloatingActionMenuSelected(FloatingActionButton fab);
}
