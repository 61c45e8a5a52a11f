/*
 * UiAutomation wrappers behind a press: skipsAnimationWait is true when the animator duration
 * scale turns animations off, awaitAnimations waits for idle within fixed bounds, and inject
 * passes events straight to injectInputEvent.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.animation.ValueAnimator;
import android.app.UiAutomation;
import android.view.InputEvent;

import java.util.concurrent.TimeoutException;

final class UiAutomationInputDispatcher {
  // Quiet time that counts as idle, and the bound on the whole wait before a press.
  private static final long IDLE_MS = 100L;
  private static final long ANIMATION_WAIT_MS = 2_000L;

  private UiAutomationInputDispatcher() {}

  static boolean skipsAnimationWait() {
    return !ValueAnimator.areAnimatorsEnabled();
  }

  /** False when the screen did not settle within the bound. */
  static boolean awaitAnimations(UiAutomation automation) {
    try {
      // With these bounds a screen that keeps changing gives up after 2 seconds and reports false.
      automation.waitForIdle(IDLE_MS, ANIMATION_WAIT_MS);
      return true;
    } catch (TimeoutException timeout) {
      return false;
    }
  }

  /** completeEventOnly waits until the event is dispatched; false returns without waiting. */
  static boolean inject(UiAutomation automation, InputEvent event, boolean completeEventOnly) {
    return automation.injectInputEvent(event, completeEventOnly);
  }
}
