/*
 * Builds the snapshot response. writeSnapshotResponse wraps capture in respondOnce, so a failed
 * capture still yields one error frame carrying the request id. capture widens the service info,
 * waits briefly for idle and clears the node cache. It then walks every window's node tree
 * depth-first into XML, reading the display extent before and after the walk. Each node and window
 * is recycled in a finally block once its subtree is written, and children are read in bounded
 * batches that release what they hold on close.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/** Captures every window's accessibility tree as plain XML for the snapshot operation. */
final class AccessibilityTreeCapture {
  // A short idle wait before the capture; a screen that stays busy is captured as it is.
  private static final long SNAPSHOT_IDLE_MS = 100L;
  /**
   * Passed as the global timeout to waitForIdle, so the wait before a capture ends after one
   * second even when the screen is never quiet for SNAPSHOT_IDLE_MS.
   */
  private static final long SNAPSHOT_WAIT_MS = 1_000L;

  private AccessibilityTreeCapture() {}

  /** getWindows() then reports the interactive windows, and nodes carry their view ids. */
  static void prepare(UiAutomation automation, long idleTimeoutMs, long globalTimeoutMs) {
    // The flags are OR-ed into the current info so flags already set stay on, and they take effect
    // only once the info is set back.
    AccessibilityServiceInfo info = automation.getServiceInfo();
    info.flags |=
        AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
            | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
    automation.setServiceInfo(info);
    // A zero or negative bound on either side skips the wait, leaving only the flag change.
    if (idleTimeoutMs > 0 && globalTimeoutMs > 0) {
      try {
        automation.waitForIdle(idleTimeoutMs, globalTimeoutMs);
      } catch (TimeoutException ignored) {
        // The caller goes on with the screen as it is.
      }
    }
  }

  static void clearAccessibilityCache(UiAutomation automation) {
    // UiAutomation.clearCache exists from API 34, so earlier releases go through the service info
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      automation.clearCache();
    } else {
      // Older releases drop the cache whenever the service info is set.
      automation.setServiceInfo(automation.getServiceInfo());
    }
  }

  /**
   * The lambda builds the id bundle, captures and encodes; any throwable from capture reaches
   * errorFrame with the same id, so the host gets exactly one line per snapshot request.
   */
  static void writeSnapshotResponse(
      SessionResponseWriter.FrameSink sink,
      String id,
      UiAutomation automation,
      Context displayContext)
      throws IOException {
    SessionResponseWriter.respondOnce(
        sink,
        () -> {
          Bundle result = SessionResponseWriter.sessionResponseBundle(id);
          byte[] tree = capture(automation, displayContext);
          // ok is a string because encodeSessionResponse copies only string values from the
          // bundle; a boolean here would not come through.
          result.putString("ok", "true");
          return SessionResponseWriter.encodeSessionResponse(result, tree);
        },
        failure -> SessionResponseWriter.errorFrame(id, failure));
  }

  /** The extent is written only when the reads before and after the tree agree. */
  private static byte[] capture(UiAutomation automation, Context displayContext) {
    prepare(automation, SNAPSHOT_IDLE_MS, SNAPSHOT_WAIT_MS);
    // The cache is cleared after the idle wait, so the nodes read below come from the settled
    // screen rather than from entries cached before it.
    clearAccessibilityCache(automation);
    // If a rotation lands during the walk, e.g. 1080x2400 before and 2400x1080 after, the two
    // reads differ and the hierarchy tag gets no width or height.
    DisplayExtent.Extent before = DisplayExtent.read(displayContext);
    StringBuilder windows = new StringBuilder();
    // Every window becomes a window element even when its root cannot be read, so the host sees an
    // empty window rather than none.
    for (AccessibilityWindowInfo window : automation.getWindows()) {
      try {
        windows.append("<window type=\"").append(window.getType());
        windows.append("\" focused=\"").append(window.isFocused()).append("\">");
        AccessibilityNodeInfo root = AccessibilityNodeReads.root(window);
        if (root != null) {
          try {
            node(windows, root);
          } finally {
            // node() never recycles the node it is given, only the batches recycle children, so
            // the root is released here, before its window.
            root.recycle();
          }
        }
        windows.append("</window>");
      } finally {
        window.recycle();
      }
    }
    DisplayExtent.Extent extent =
        DisplayExtent.whenBothAgree(before, DisplayExtent.read(displayContext));
    // The window XML is built first and prefixed afterwards because the extent on the root tag is
    // known only after the second read.
    StringBuilder xml = new StringBuilder("<hierarchy");
    if (extent != null) {
      xml.append(" width=\"").append(extent.width);
      xml.append("\" height=\"").append(extent.height).append('"');
    }
    xml.append('>').append(windows).append("</hierarchy>");
    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Children are read MAX_READS at a time; each subtree is written before its batch closes. */
  private static void node(StringBuilder xml, AccessibilityNodeInfo node) {
    Rect bounds = new Rect();
    node.getBoundsInScreen(bounds);
    xml.append("<node");
    attribute(xml, "class", node.getClassName());
    attribute(xml, "package", node.getPackageName());
    attribute(xml, "text", node.getText());
    attribute(xml, "content-desc", node.getContentDescription());
    attribute(xml, "resource-id", node.getViewIdResourceName());
    // toShortString gives the form [left,top][right,bottom], e.g. [0,63][1080,200].
    attribute(xml, "bounds", bounds.toShortString());
    attribute(xml, "clickable", String.valueOf(node.isClickable()));
    attribute(xml, "editable", String.valueOf(node.isEditable()));
    attribute(xml, "enabled", String.valueOf(node.isEnabled()));
    attribute(xml, "focused", String.valueOf(node.isFocused()));
    xml.append('>');
    int count = node.getChildCount();
    // With count = 2 × MAX_READS + 1 the batches hold MAX_READS, MAX_READS and 1 children; size is
    // never 0 or above MAX_READS, the bounds the batch constructor enforces.
    for (int first = 0; first < count; first += AccessibilityReadBatch.MAX_READS) {
      int size = Math.min(AccessibilityReadBatch.MAX_READS, count - first);
      try (AccessibilityReadBatch<AccessibilityNodeInfo> batch =
          new AccessibilityReadBatch<>(
              first,
              size,
              index -> AccessibilityNodeReads.child(node, index),
              AccessibilityNodeInfo::recycle)) {
        for (int offset = 0; offset < size; offset++) {
          // A null read is skipped; a read that threw is rethrown by get, which aborts the whole
          // capture into an error frame while the try still releases the batch.
          AccessibilityNodeInfo child = batch.get(offset);
          if (child != null) node(xml, child);
        }
      }
    }
    xml.append("</node>");
  }

  private static void attribute(StringBuilder xml, String name, CharSequence value) {
    if (value == null) return;
    // & is replaced first so the ampersands added by the later replacements stay as they are, e.g.
    // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    String escaped =
        value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    xml.append(' ').append(name).append("=\"").append(escaped).append('"');
  }
}
