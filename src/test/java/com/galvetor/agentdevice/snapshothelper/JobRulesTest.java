/*
 * Device-free tests of the rules the session relies on: the press order and deadline in
 * PressSequence, the count bounds and release duty of AccessibilityReadBatch, and the time reserve
 * and injected marking in AutomationCommandHandler. The Recorded fake skips the animation wait and
 * returns a fixed clock, so each case sets only the deadline and whether start is accepted.
 */
package com.galvetor.agentdevice.snapshothelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public final class JobRulesTest {
  /** Records each injection; start and end answer as told. */
  private static final class Recorded implements PressSequence.Injections {
    /**
     * The order of start, end and release calls, compared as a whole list.
     */
    final List<String> calls = new ArrayList<>();
    final long now;
    final boolean startAccepted;

    Recorded(long now, boolean startAccepted) {
      this.now = now;
      this.startAccepted = startAccepted;
    }

    public long now() {
      return now;
    }

    public boolean skipsAnimationWait() {
      return true;
    }

    public boolean awaitAnimations() {
      return true;
    }

    public boolean start(long downTime) {
      calls.add("start");
      return startAccepted;
    }

    public boolean end(long downTime) {
      calls.add("end");
      return true;
    }

    public void releaseRefusedStart(long downTime) {
      calls.add("release");
    }
  }

  @Test
  public void pressSequenceReleasesARefusedStartAndHonoursTheDeadline() {
    // A clock of 10 is before deadline 20, so start is tried; once it is refused, it is released
    // and no end follows.
    Recorded refused = new Recorded(10, false);
    PressSequence.Result result = PressSequence.run(refused, 20);
    assertEquals(List.of("start", "release"), refused.calls);
    Exception failure =
        assertThrows(
            IllegalStateException.class, () -> PressSequence.requireDispatched(result, "Touch"));
    assertTrue(failure.getMessage().contains("Touch"));
    // A clock of 30 is past deadline 20, so run throws before any injection and calls stays empty.
    Recorded late = new Recorded(30, true);
    assertThrows(
        AutomationCommandHandler.InputBudgetExhausted.class, () -> PressSequence.run(late, 20));
    assertTrue(late.calls.isEmpty());
  }

  @Test
  public void readBatchBoundsItsCountAndReleasesEveryResult() {
    for (int count : new int[] {0, AccessibilityReadBatch.MAX_READS + 1}) {
      assertThrows(
          IllegalArgumentException.class,
          () -> new AccessibilityReadBatch<Integer>(0, count, index -> index, view -> {}));
    }
    List<Integer> released = new ArrayList<>();
    // Index 1 throws and index 2 gives null; get(1) rethrows, and close still releases the results
    // that exist, 0 and 3, though get was never called for them.
    AccessibilityReadBatch<Integer> batch =
        new AccessibilityReadBatch<>(
            0,
            4,
            index -> {
              if (index == 1) throw new IllegalStateException("read failed");
              return index == 2 ? null : index;
            },
            released::add);
    assertThrows(IllegalStateException.class, () -> batch.get(1));
    batch.close();
    assertEquals(List.of(0, 3), released);
  }

  @Test
  public void textEntryNeedsItsReserveAndOnlyUndispatchedInputIsMarked() throws Exception {
    assertThrows(
        AutomationCommandHandler.InputBudgetExhausted.class,
        () -> AutomationCommandHandler.requireTextEntryTime(20_000, 16_000));
    // With 20_000 first, 16_000 fails and 15_000 passes, which pins where the reserve check falls.
    AutomationCommandHandler.requireTextEntryTime(20_000, 15_000);
    Exception failure = new IllegalStateException("refused");
    // Only an input operation that failed before injection gets injected=false; an injected
    // failure or another operation omits the key.
    JSONObject early =
        new JSONObject(AutomationCommandHandler.errorFrame("7", "input", false, failure).json);
    assertEquals("false", early.getString("injected"));
    assertEquals("refused", early.getString("error"));
    assertFalse(
        new JSONObject(AutomationCommandHandler.errorFrame("7", "input", true, failure).json)
            .has("injected"));
    assertFalse(
        new JSONObject(AutomationCommandHandler.errorFrame("7", "focus", false, failure).json)
            .has("injected"));
  }
}
