/*
 * Lets node reads and actions under Robolectric reach the shown views.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Stands in for the device's node reads and actions, which reach the source view. */
@Implements(AccessibilityNodeInfo.class)
public class StandInNodeInfo extends ShadowAccessibilityNodeInfo {
  @RealObject AccessibilityNodeInfo node;

  /** Robolectric answers a prefetching read with null; the read without prefetch is given. */
  @Implementation
  protected AccessibilityNodeInfo getChild(int index, int prefetchingStrategy) {
    return Reflector.reflector(Reads.class, node).getChild(index, 0);
  }

  @Override
  @Implementation
  protected boolean performAction(int action) {
    return performAction(action, null);
  }

  @Override
  @Implementation
  protected boolean performAction(int action, Bundle arguments) {
    // Unlike the platform, which sends actions through the accessibility connection, this runs the
    // action on whichever shown view has the node's id.
    int id = AccessibilityNodeInfo.getAccessibilityViewId(node.getSourceNodeId());
    boolean[] performed = new boolean[1];
    for (View root : StandInUiAutomation.shownActivities()) {
      ShadowInstrumentation.runOnMainSyncNoIdle(
          () -> {
            View source = root.findViewByAccessibilityIdTraversal(id);
            if (source != null) performed[0] = source.performAccessibilityAction(action, arguments);
          });
    }
    return performed[0];
  }

  @ForType(AccessibilityNodeInfo.class)
  interface Reads {
    @Direct
    AccessibilityNodeInfo getChild(int index, int prefetchingStrategy);
  }
}
