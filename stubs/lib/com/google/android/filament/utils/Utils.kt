/*
 * Stand-in for Filament's utils loader (Filament is not served here): there is no native library
 * to load.
 */
package com.google.android.filament.utils

object Utils {
  @JvmStatic fun init() {}
}
