/*
 * Static helpers that fetch accessibility window roots and node children. On Android 13 and later
 * they choose between no prefetch and depth-first, uninterruptible descendant prefetch; older
 * releases use the plain getters. Child reads go through nullIfGone, so a NullPointerException
 * during the read yields null, which callers skip like an absent child.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

final class AccessibilityNodeReads {

  /**
   * Passed to getRoot and getChild on API 33 and later, so one read also pulls the node's
   * descendants depth first in a single uninterrupted fetch.
   */
  private static final int PREFETCH_STRATEGY =
      AccessibilityNodeInfo.FLAG_PREFETCH_DESCENDANTS_DEPTH_FIRST
          | AccessibilityNodeInfo.FLAG_PREFETCH_UNINTERRUPTIBLE;

  private AccessibilityNodeReads() {}

  static AccessibilityNodeInfo rootWithoutPrefetch(AccessibilityWindowInfo window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // A strategy of 0 asks for no prefetch, so only the root itself is fetched; it suits callers
      // that read just the root's own properties.
      return window.getRoot(0);
    }
    return window.getRoot();
  }

  static AccessibilityNodeInfo root(AccessibilityWindowInfo window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return window.getRoot(PREFETCH_STRATEGY);
    }
    return window.getRoot();
  }

  static AccessibilityNodeInfo child(AccessibilityNodeInfo parent, int index) {
    return nullIfGone(
        () -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return parent.getChild(index, PREFETCH_STRATEGY);
          }
          return parent.getChild(index);
        });
  }

  @FunctionalInterface
  interface Read<T> {
    T read();
  }

  /**
   * Callers must still null-check the result, because a read that returned null and a read that
   * failed both come back as null.
   */
  static <T> T nullIfGone(Read<T> read) {
    try {
      return read.read();
    } catch (NullPointerException ignored) {
      // A read that fails this way is treated as a missing node.
      return null;
    }
  }
}
