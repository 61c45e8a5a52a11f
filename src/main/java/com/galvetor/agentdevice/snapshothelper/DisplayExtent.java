/*
 * Reads the display's full pixel size and returns null on any failure. It uses maximum window
 * metrics on Android 11 and later and the default display's real metrics before that.
 * whenBothAgree keeps a size only if two readings match, so a size that changed between readings
 * is dropped.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

final class DisplayExtent {

  private DisplayExtent() {}

  static Extent read(Context context) {
    // Catching Throwable makes a missing service, a security failure or any error all give null
    // instead of propagating.
    try {
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      if (windowManager == null) return null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Maximum metrics describe the largest bounds a window can take, not the size of the
        // current window.
        Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
        return new Extent(bounds.width(), bounds.height());
      }
      return legacyExtent(windowManager);
    } catch (Throwable ignored) {
      // Any failure leaves the extent unknown.
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  private static Extent legacyExtent(WindowManager windowManager) {
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    // Real metrics are used rather than getMetrics, so decor areas are not subtracted from the
    // size.
    display.getRealMetrics(metrics);
    return new Extent(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Example: 1080x2400 before and 2400x1080 after gives null, while two identical sizes return the
   * before object.
   */
  static Extent whenBothAgree(Extent before, Extent after) {
    if (before == null || after == null) return null;
    if (before.width != after.width || before.height != after.height) return null;
    return before;
  }

  static final class Extent {
    final int width;
    final int height;

    Extent(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }
}
