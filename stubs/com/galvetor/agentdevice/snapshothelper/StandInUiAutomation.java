/*
 * Imitates UiAutomation over Robolectric's windows: getWindows reports only the shown
 * base-application windows and keeps each root view in StandInWindowInfo for getRoot to read, and
 * the shell answers only the few commands handled in run.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Stands in for the device's UiAutomation where Robolectric has none: the window list, the
 * service info, the idle wait and the shell.
 */
@Implements(UiAutomation.class)
public class StandInUiAutomation extends ShadowUiAutomation {
  private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

  /** The root views of the shown activity windows, read on the main thread. */
  static List<View> shownActivities() {
    List<View> shown = new ArrayList<>();
    ShadowInstrumentation.runOnMainSyncNoIdle(
        () -> {
          for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
              shown.add(root);
            }
          }
        });
    return shown;
  }

  /** One application window per shown activity, focused as the activity is. */
  @Implementation
  protected List<AccessibilityWindowInfo> getWindows() {
    List<AccessibilityWindowInfo> windows = new ArrayList<>();
    for (View root : shownActivities()) {
      AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
      window.setId(windows.size());
      window.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
      window.setFocused(root.hasWindowFocus());
      ((StandInWindowInfo) Shadow.extract(window)).root = root;
      windows.add(window);
    }
    return windows;
  }

  @Implementation
  protected AccessibilityServiceInfo getServiceInfo() {
    return info;
  }

  @Implementation
  protected void setServiceInfo(AccessibilityServiceInfo info) {
    this.info = info;
  }

  /**
   * Both timeouts are ignored and no TimeoutException is thrown; it only drains the main looper,
   * unlike UiAutomation, which waits for accessibility events to go quiet.
   */
  @Implementation
  protected void waitForIdle(long idleTimeoutMillis, long globalTimeoutMillis) {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A shell that answers the commands of the script written to its input, one a line. Robolectric's
   * pipes are plain files, so the two ends are named pipes that block as a device's do.
   */
  @Implementation
  protected ParcelFileDescriptor[] executeShellCommandRw(String command) throws Exception {
    // The command argument is never run; only lines written to the returned input are read, unlike
    // UiAutomation, which executes the given command.
    File directory = Files.createTempDirectory("shell").toFile();
    File script = new File(directory, "in");
    File output = new File(directory, "out");
    new ProcessBuilder("mkfifo", script.getPath(), output.getPath()).start().waitFor();
    new Thread(
            () -> {
              try (BufferedReader lines = new BufferedReader(new FileReader(script));
                  PrintStream out = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
                for (String line; (line = lines.readLine()) != null; ) {
                  run(line.trim().split("\\s+"), out);
                }
              } catch (IOException failure) {
                throw new UncheckedIOException(failure);
              }
            })
        .start();
    // Opened before the output: the shell thread opens its input first, and a named pipe blocks
    // until both ends are open.
    ParcelFileDescriptor input =
        ParcelFileDescriptor.open(script, ParcelFileDescriptor.MODE_WRITE_ONLY);
    return new ParcelFileDescriptor[] {
      ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY), input
    };
  }

  private static void run(String[] words, PrintStream out) {
    Context context = RuntimeEnvironment.getApplication();
    String name = words[0];
    if (name.isEmpty() || name.equals("exec")) {
      return;
    }
    if (name.equals("cmd") && words.length > 2 && words[2].equals("resolve-activity")) {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setPackage(words[words.length - 1]);
      ResolveInfo found = context.getPackageManager().resolveActivity(intent, 0);
      if (found == null) {
        out.println("No activity found");
        return;
      }
      out.println("priority=" + found.priority + " isDefault=" + found.isDefault);
      out.println(
          new ComponentName(found.activityInfo.packageName, found.activityInfo.name)
              .flattenToShortString());
    } else if (name.equals("am") && words.length > 1 && words[1].equals("start")) {
      Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      for (int word = 2; word + 1 < words.length; word++) {
        String value = words[word + 1].replace("'", "");
        if (words[word].equals("-a")) intent.setAction(value);
        if (words[word].equals("-c")) intent.addCategory(value);
        if (words[word].equals("-n")) intent.setComponent(ComponentName.unflattenFromString(value));
      }
      out.println("Starting: " + intent);
      try {
        ShadowInstrumentation.runOnMainSyncNoIdle(() -> context.startActivity(intent));
        out.println("Status: ok");
      } catch (RuntimeException failure) {
        out.println("Error: " + failure.getMessage());
      }
    } else {
      // Any other command prints a not-found line and runs nothing, and empty or exec lines print
      // nothing.
      out.println("sh: " + name + ": not found");
    }
  }
}
