/*
 * Display reads for the screenshot that tolerate a missing DisplayManager or default display;
 * whenBothAgree collapses two reads taken around the capture into one value, giving -1 when they
 * differ, e.g. rotation 0 then 1.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** Display reads for the screenshot; -1 stands for a value that is unavailable. */
final class ScreenshotDisplay {
  private ScreenshotDisplay() {}

  static DisplayManager displays(Context context) {
    return (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
  }

  static int rotation(DisplayManager displays) {
    Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
    return display == null ? -1 : display.getRotation();
  }

  static int count(DisplayManager displays) {
    return displays == null ? -1 : displays.getDisplays().length;
  }

  static int whenBothAgree(int before, int after) {
    return before == after ? before : -1;
  }
}
