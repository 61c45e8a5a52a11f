/*
 * Starts SnapshotHelperInstrumentation the way a device binds one, on Robolectric's main thread,
 * for tests and a manual run.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.app.ActivityThread;
import android.app.IInstrumentationWatcher;
import android.app.IUiAutomationConnection;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for am instrument on a device: shows the stand-in screen, creates the instrumentation
 * as the device would and serves one session on the port given by -Dport. Not in the default run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public final class StandInDevice {
  @Test
  public void serve() throws Exception {
    StandInScreen.show();
    instrument(Integer.getInteger("port", 7010)).join();
  }

  /** Starts the instrumentation; the returned thread ends when it finishes. */
  static Thread instrument(int port) {
    Instrumentation instrumentation = new SnapshotHelperInstrumentation();
    ShadowInstrumentation.runOnMainSyncNoIdle(() -> create(instrumentation, port));
    return ReflectionHelpers.getField(instrumentation, "mRunner");
  }

  /** On the main thread, as the device binds an instrumentation. */
  private static void create(Instrumentation instrumentation, int port) {
    Context app = RuntimeEnvironment.getApplication();
    // finish() reads the profiler that a device's ActivityThread always has.
    ReflectionHelpers.setField(
        RuntimeEnvironment.getActivityThread(),
        "mProfiler",
        ReflectionHelpers.callConstructor(
            ReflectionHelpers.loadClass(
                app.getClassLoader(), "android.app.ActivityThread$Profiler")));
    // Unlike on a device, the watcher and the UiAutomation connection given to init are null.
    ReflectionHelpers.callInstanceMethod(
        Instrumentation.class,
        instrumentation,
        "init",
        ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
        ClassParameter.from(Context.class, app),
        ClassParameter.from(Context.class, app),
        ClassParameter.from(
            ComponentName.class, new ComponentName(app, SnapshotHelperInstrumentation.class)),
        ClassParameter.from(IInstrumentationWatcher.class, null),
        ClassParameter.from(IUiAutomationConnection.class, null));
    Bundle arguments = new Bundle();
    arguments.putString("port", Integer.toString(port));
    instrumentation.onCreate(arguments);
  }
}
