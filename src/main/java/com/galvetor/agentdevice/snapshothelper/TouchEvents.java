/*
 * Builds touchscreen MotionEvents for injection: each (x, y) pair becomes a finger pointer whose
 * id is its index, with pressure and size 1, and the event carries the caller's action, times and
 * flags with no meta or button state and unit precision.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.view.InputDevice;
import android.view.MotionEvent;

final class TouchEvents {
  private TouchEvents() {}

  /** A touchscreen event with one finger pointer per coordinate pair. */
  static MotionEvent obtain(
      long downTime, long eventTime, int action, float[] xs, float[] ys, int flags) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
    for (int pointer = 0; pointer < xs.length; pointer++) {
      properties[pointer] = new MotionEvent.PointerProperties();
      properties[pointer].id = pointer;
      properties[pointer].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[pointer] = new MotionEvent.PointerCoords();
      coords[pointer].x = xs[pointer];
      // ys must be at least as long as xs, or this throws ArrayIndexOutOfBoundsException.
      coords[pointer].y = ys[pointer];
      coords[pointer].pressure = 1f;
      coords[pointer].size = 1f;
    }
    return MotionEvent.obtain(
        downTime, eventTime, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, flags);
  }
}
