/*
 * Gives the window root by building a node from the view StandInUiAutomation stored, not through
 * an accessibility connection.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowInstrumentation;

/** Stands in for the device's window root: Robolectric's own node tree of the window's views. */
@Implements(AccessibilityWindowInfo.class)
public class StandInWindowInfo extends ShadowAccessibilityWindowInfo {
  View root;

  /** The prefetch strategy is ignored, as the no-prefetch read would give. */
  @Implementation
  protected AccessibilityNodeInfo getRoot(int prefetchingStrategy) {
    AccessibilityNodeInfo[] node = new AccessibilityNodeInfo[1];
    ShadowInstrumentation.runOnMainSyncNoIdle(
        () -> {
          if (root == null || !root.isAttachedToWindow()) return;
          node[0] = new AccessibilityNodeInfo(root);
          node[0].setQueryFromAppProcessEnabled(root, true);
          if (!node[0].refresh()) node[0] = null;
        });
    return node[0];
  }
}
