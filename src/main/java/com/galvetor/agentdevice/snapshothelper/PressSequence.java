/*
 * Runs one press against the Injections interface, so its order and deadline can be checked
 * without a device: an optional animation wait, a deadline check, then start and end sharing one
 * down time. run reports which step was refused, and requireDispatched turns anything but
 * DISPATCHED into an exception carrying the label.
 */
package com.galvetor.agentdevice.snapshothelper;

/** One press: down, then up with the same down time, within the input deadline. */
final class PressSequence {
  private PressSequence() {}

  interface Injections {
    long now();

    boolean skipsAnimationWait();

    boolean awaitAnimations();

    boolean start(long downTime);

    boolean end(long downTime);

    void releaseRefusedStart(long downTime);
  }

  enum Result {
    DISPATCHED,
    START_REFUSED,
    END_REFUSED
  }

  /**
   * An animation wait that times out does not stop the press. Past the deadline nothing is
   * injected. A refused start is released and never followed by an end.
   */
  static Result run(Injections injections, long deadline) {
    if (!injections.skipsAnimationWait()) {
      injections.awaitAnimations();
    }
    // The check is strict, so a clock equal to the deadline still injects.
    if (injections.now() > deadline) {
      throw new AutomationCommandHandler.InputBudgetExhausted(
          "Input budget was exhausted before injection");
    }
    long downTime = injections.now();
    if (!injections.start(downTime)) {
      injections.releaseRefusedStart(downTime);
      return Result.START_REFUSED;
    }
    return injections.end(downTime) ? Result.DISPATCHED : Result.END_REFUSED;
  }

  static void requireDispatched(Result result, String label) {
    if (result != Result.DISPATCHED) {
      throw new IllegalStateException(label + " was not dispatched: " + result);
    }
  }
}
