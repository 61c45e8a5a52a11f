/*
 * Executes one session request and writes its response through respondOnce. The app, screenshot
 * and focus operations are matched by name, and every other operation is decoded as a Base64 JSON
 * input command for tap, key or fill. Taps and key presses run through PressSequence against a
 * deadline taken from budgetMs. Fill first finds one enabled, visible, editable node under the
 * point across all non-IME windows, taps there, then focuses that node and sets its text through
 * accessibility actions. An InputDispatch flag records whether injection began, so an input that
 * fails earlier is reported with injected=false.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.app.UiAutomation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AutomationCommandHandler {
  /**
   * Thrown when the deadline leaves too little time to set fill text; as an IllegalStateException
   * it reaches the same failure handler as other state errors.
   */
  static final class InputBudgetExhausted extends IllegalStateException {
    InputBudgetExhausted(String message) {
      super(message);
    }
  }

  /**
   * The time that must still remain before the deadline, after fill's tap, for the text step to go
   * ahead.
   */
  private static final long TEXT_ENTRY_RESERVE_MS = 5_000L;
  // Used when the request carries no budgetMs.
  private static final long OLDER_HOST_BUDGET_MS = 25_000L;

  private AutomationCommandHandler() {}

  static void writeSessionResponse(
      SessionResponseWriter.FrameSink sink,
      String id,
      String operation,
      String payloadBase64,
      UiAutomation automation,
      Context displayContext)
      throws IOException {
    // Created outside the lambda so the failure handler can read attempted as left by whichever
    // input step ran before the failure.
    final InputDispatch dispatch = new InputDispatch();
    SessionResponseWriter.respondOnce(
        sink,
        () -> {
          Bundle result = SessionResponseWriter.sessionResponseBundle(id);
          if ("app".equals(operation)) {
            ApplicationCommandHandler.execute(
                automation,
                new JSONObject(
                    new String(
                        Base64.decode(payloadBase64, Base64.DEFAULT), StandardCharsets.UTF_8)),
                result);
          } else if ("screenshot".equals(operation)) {
            screenshot(result, automation, displayContext);
          } else if ("focus".equals(operation)) {
            focus(result, automation);
          } else {
            // Every operation other than app, screenshot and focus lands here; an unknown kind
            // inside the payload throws from input.
            JSONObject command =
                new JSONObject(
                    new String(
                        Base64.decode(payloadBase64, Base64.DEFAULT), StandardCharsets.UTF_8));
            input(automation, command, dispatch);
          }
          // Reached only if the chosen branch returned normally; any exception skips this and goes
          // to the failure handler. The response body is empty, and all data travels in the
          // bundle.
          result.putString("ok", "true");
          return SessionResponseWriter.encodeSessionResponse(result, new byte[0]);
        },
        failure -> errorFrame(id, operation, dispatch.attempted, failure));
  }

  static SessionResponseWriter.Frame errorFrame(
      String id, String operation, boolean attempted, Throwable failure) {
    // injected=false is added only for input operations that failed before dispatch began, such as
    // invalid coordinates or an unknown kind. Once attempted is true, the plain error frame is
    // used.
    if ("input".equals(operation) && !attempted) {
      return SessionResponseWriter.errorFrame(id, failure, "injected", "false");
    }
    return SessionResponseWriter.errorFrame(id, failure);
  }

  static void requireTextEntryTime(long deadline, long now) {
    // Example: a deadline of 20_000 and a now of 16_000 leave 4_000 ms, which is under the 5_000
    // ms reserve, so this throws.
    if (deadline - now < TEXT_ENTRY_RESERVE_MS) {
      throw new InputBudgetExhausted(
          "Fill text was not entered: too little time left after focus");
    }
  }

  private static final class InputDispatch {
    boolean attempted;
  }

  private static void input(UiAutomation automation, JSONObject command, InputDispatch dispatch)
      throws Exception {
    // The deadline is in uptime milliseconds. A missing budgetMs gives 25 s from now, and the same
    // deadline covers every step of the command.
    long deadline =
        SystemClock.uptimeMillis() + command.optLong("budgetMs", OLDER_HOST_BUDGET_MS);
    switch (command.getString("kind")) {
      case "tap":
        tap(
            automation,
            command.getDouble("x"),
            command.getDouble("y"),
            dispatch,
            deadline);
        break;
      case "key":
        key(automation, command.getInt("keyCode"), dispatch, deadline);
        break;
      case "fill":
        fill(
            automation,
            command.getInt("x"),
            command.getInt("y"),
            command.getString("text"),
            dispatch,
            deadline);
        break;
      default:
        throw new IllegalArgumentException("Unknown input kind");
    }
  }

  private static void tap(
      UiAutomation automation, double x, double y, InputDispatch dispatch, long deadline) {
    // Negative, NaN and infinite values are rejected before attempted is set, so such taps are
    // reported with injected=false.
    if (Double.isNaN(x)
        || Double.isInfinite(x)
        || Double.isNaN(y)
        || Double.isInfinite(y)
        || x < 0
        || y < 0) {
      throw new IllegalArgumentException("Invalid tap coordinates");
    }
    // Set just before PressSequence.run, so any later failure counts as a possibly injected input.
    dispatch.attempted = true;
    PressSequence.requireDispatched(
        PressSequence.run(new TouchPress(automation, (float) x, (float) y), deadline), "Touch");
  }

  private static void key(
      UiAutomation automation, int keyCode, InputDispatch dispatch, long deadline) {
    // Valid range is 0..getMaxKeyCode() inclusive; out-of-range codes fail before dispatch.
    if (keyCode < 0 || keyCode > KeyEvent.getMaxKeyCode()) {
      throw new IllegalArgumentException("Invalid key code");
    }
    dispatch.attempted = true;
    PressSequence.requireDispatched(
        PressSequence.run(new KeyPress(automation, keyCode), deadline), "Key");
  }

  private static void fill(
      UiAutomation automation,
      int x,
      int y,
      String text,
      InputDispatch dispatch,
      long deadline)
      throws Exception {
    // Holds the single match found across all windows; it is an obtained copy that the outer
    // finally recycles.
    AccessibilityNodeInfo editable = null;
    try {
      for (AccessibilityWindowInfo window : automation.getWindows()) {
        try {
          // Input method windows are never the fill target.
          if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
          AccessibilityNodeInfo root = AccessibilityNodeReads.root(window);
          if (root == null) continue;
          AccessibilityNodeInfo match;
          try {
            match = editableAtPoint(root, x, y, 0);
          } finally {
            // The root is recycled right after the search, while any match is a separate copy made
            // by obtain and is kept.
            root.recycle();
          }
          if (match != null) {
            // A second window with an editable node under the point makes the target ambiguous.
            // The new match is recycled before throwing, and the first is recycled by the outer
            // finally.
            if (editable != null) {
              match.recycle();
              throw new IllegalStateException("Multiple editable fields at the fill point");
            }
            editable = match;
          }
        } finally {
          window.recycle();
        }
      }
      if (editable == null) {
        throw new IllegalStateException("No editable field at the fill point");
      }
      // The point is tapped first, through the same path as a tap command. The steps below then
      // check the remaining time, reload the node's state, and use ACTION_FOCUS only when the node
      // is not already focused.
      tap(automation, x, y, dispatch, deadline);
      requireTextEntryTime(deadline, SystemClock.uptimeMillis());
      // A false return means the node's state could not be reloaded, and that is treated as the
      // field being gone.
      if (!editable.refresh()) {
        throw new IllegalStateException("Fill target disappeared after focus");
      }
      if (!editable.isFocused() && !editable.performAction(AccessibilityNodeInfo.ACTION_FOCUS)) {
        throw new IllegalStateException("Field focus was refused");
      }
      Bundle arguments = new Bundle();
      arguments.putCharSequence(
          AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
      // The text is set through the accessibility action rather than through key events, so the
      // text does not depend on any key mapping.
      if (!editable.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
        throw new IllegalStateException("Field text replacement was refused");
      }
    } finally {
      if (editable != null) editable.recycle();
    }
  }

  private static AccessibilityNodeInfo editableAtPoint(
      AccessibilityNodeInfo node, int x, int y, int depth) {
    // Depth is counted from the window root; a tree deeper than 128 levels aborts the fill instead
    // of recursing further.
    if (depth > 128) {
      throw new IllegalStateException("Fill target traversal exceeded its depth limit");
    }
    Rect bounds = new Rect();
    node.getBoundsInScreen(bounds);
    AccessibilityNodeInfo childMatch = null;
    try {
      // Children are searched before the node itself, so the deepest editable node under the point
      // wins over an editable ancestor. Two matching children throw as ambiguous.
      for (int child = 0; child < node.getChildCount(); child++) {
        AccessibilityNodeInfo childNode = AccessibilityNodeReads.child(node, child);
        if (childNode == null) continue;
        AccessibilityNodeInfo match;
        try {
          match = editableAtPoint(childNode, x, y, depth + 1);
        } finally {
          childNode.recycle();
        }
        if (match != null) {
          if (childMatch != null) {
            match.recycle();
            throw new IllegalStateException("Multiple editable fields at the fill point");
          }
          childMatch = match;
        }
      }
      if (childMatch != null) return childMatch;
      // The node's own bounds are tested only here, so children lying outside their parent's
      // bounds are still searched.
      if (node.isEditable() && node.isEnabled() && node.isVisibleToUser() && bounds.contains(x, y)) {
        // A fresh copy is returned because the caller recycles the node it passed in.
        return AccessibilityNodeInfo.obtain(node);
      }
      return null;
    } catch (Throwable error) {
      if (childMatch != null) childMatch.recycle();
      throw error;
    }
  }

  private static void screenshot(Bundle result, UiAutomation automation, Context displayContext) {
    DisplayManager displays = ScreenshotDisplay.displays(displayContext);
    // Rotation is sampled before and after the capture, and the two samples are combined by
    // whenBothAgree. A result of -1 leaves displayRotation out.
    int rotationBefore = ScreenshotDisplay.rotation(displays);
    Bitmap screen = automation.takeScreenshot();
    if (screen == null) throw new IllegalStateException("Screen capture was unavailable");
    try {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // The quality argument is ignored for lossless PNG.
      if (!screen.compress(Bitmap.CompressFormat.PNG, 100, png)) {
        throw new IllegalStateException("PNG encoding failed");
      }
      result.putString(
          "payloadBase64", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    } finally {
      // The bitmap is recycled even when encoding fails.
      screen.recycle();
    }
    int displayCount = ScreenshotDisplay.count(displays);
    // A count of -1 skips both displayCount and displayRotation, so rotation is only reported
    // alongside a count.
    if (displayCount != -1) {
      result.putString("displayCount", Integer.toString(displayCount));
      int rotationAfter = ScreenshotDisplay.rotation(displays);
      int rotation = ScreenshotDisplay.whenBothAgree(rotationBefore, rotationAfter);
      if (rotation != -1) {
        result.putString("displayRotation", Integer.toString(rotation));
      }
    }
  }

  private static void focus(Bundle result, UiAutomation automation) throws Exception {
    // Refresh the exported windows and drop cached nodes before identifying focus.
    AccessibilityTreeCapture.prepare(automation, 0L, 0L);
    AccessibilityTreeCapture.clearAccessibilityCache(automation);
    // Several focused windows overwrite each other's values, so the last focused window in the
    // list wins. A focused window without a root still sets windowType.
    for (AccessibilityWindowInfo window : automation.getWindows()) {
      try {
        if (!window.isFocused()) continue;
        result.putString("windowType", Integer.toString(window.getType()));
        // Only the root's package name is read, so no descendants are prefetched.
        AccessibilityNodeInfo root = AccessibilityNodeReads.rootWithoutPrefetch(window);
        if (root == null) continue;
        try {
          CharSequence packageName = root.getPackageName();
          if (packageName != null) {
            result.putString("focusedPackage", packageName.toString());
          }
        } finally {
          root.recycle();
        }
      } finally {
        window.recycle();
      }
    }
  }

  /**
   * Supplies the clock and animation hooks shared by both press kinds; subclasses provide the
   * start, end and refused-start events.
   */
  private abstract static class Press implements PressSequence.Injections {
    final UiAutomation automation;

    Press(UiAutomation automation) {
      this.automation = automation;
    }

    @Override
    public long now() {
      return SystemClock.uptimeMillis();
    }

    @Override
    public boolean skipsAnimationWait() {
      return UiAutomationInputDispatcher.skipsAnimationWait();
    }

    @Override
    public boolean awaitAnimations() {
      return UiAutomationInputDispatcher.awaitAnimations(automation);
    }
  }

  private static final class TouchPress extends Press {
    private final float x;
    private final float y;

    TouchPress(UiAutomation automation, float x, float y) {
      super(automation);
      this.x = x;
      this.y = y;
    }

    @Override
    public boolean start(long downTime) {
      // Down and up both carry the original downTime, as one MotionEvent gesture requires, while
      // the event time is taken fresh at each injection.
      return inject(MotionEvent.ACTION_DOWN, downTime, 0, true);
    }

    @Override
    public boolean end(long downTime) {
      return inject(MotionEvent.ACTION_UP, downTime, 0, true);
    }

    @Override
    public void releaseRefusedStart(long downTime) {
      // A refused down is undone by a cancel marked FLAG_CANCELED. It is injected with
      // completeEventOnly false, and its result is ignored.
      inject(MotionEvent.ACTION_CANCEL, downTime, MotionEvent.FLAG_CANCELED, false);
    }

    /**
     * Builds a single-pointer event at the stored point and recycles it after injection, whether
     * injection returns or throws.
     */
    private boolean inject(
        int action, long downTime, int flags, boolean completeEventOnly) {
      float[] xs = new float[] {x};
      float[] ys = new float[] {y};
      MotionEvent event =
          TouchEvents.obtain(
              downTime, SystemClock.uptimeMillis(), action, xs, ys, flags);
      try {
        return UiAutomationInputDispatcher.inject(
            automation, event, completeEventOnly);
      } finally {
        event.recycle();
      }
    }
  }

  private static final class KeyPress extends Press {
    private final int code;

    KeyPress(UiAutomation automation, int code) {
      super(automation);
      this.code = code;
    }

    @Override
    public boolean start(long downTime) {
      return inject(KeyEvent.ACTION_DOWN, downTime, 0, true);
    }

    @Override
    public boolean end(long downTime) {
      return inject(KeyEvent.ACTION_UP, downTime, 0, true);
    }

    @Override
    public void releaseRefusedStart(long downTime) {
      // Keys have no cancel action, so a refused down is undone by an ACTION_UP carrying
      // FLAG_CANCELED.
      inject(KeyEvent.ACTION_UP, downTime, KeyEvent.FLAG_CANCELED, false);
    }

    private boolean inject(int action, long downTime, int flags, boolean completeEventOnly) {
      return UiAutomationInputDispatcher.inject(
          automation, event(action, downTime, flags), completeEventOnly);
    }

    /**
     * Uses repeat 0, no meta state, the virtual keyboard device id, scan code 0 and the keyboard
     * source.
     */
    private KeyEvent event(int action, long downTime, int flags) {
      return new KeyEvent(
          downTime,
          SystemClock.uptimeMillis(),
          action,
          code,
          0,
          0,
          KeyCharacterMap.VIRTUAL_KEYBOARD,
          0,
          flags,
          InputDevice.SOURCE_KEYBOARD);
    }
  }
}
