/*
 * Gives session tests one launchable screen: show registers StandInScreen as its package's
 * launcher and builds it on the main thread with window focus.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands in for the device's screen: one app whose launcher activity holds a text field and a
 * button whose label counts its clicks.
 */
public final class StandInScreen extends Activity {
  EditText field;
  Button button;
  int clicks;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    field = new EditText(this);
    button = new Button(this);
    button.setText("Clicks: 0");
    button.setOnClickListener(clicked -> button.setText("Clicks: " + ++clicks));
    layout.addView(field);
    layout.addView(button);
    setContentView(layout);
  }

  /** Registers the activity as its package's launcher and shows it. */
  static StandInScreen show() throws Exception {
    ComponentName component =
        new ComponentName(RuntimeEnvironment.getApplication(), StandInScreen.class);
    ShadowPackageManager packages =
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addActivityIfNotPresent(component);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    launcher.addCategory(Intent.CATEGORY_DEFAULT);
    packages.addIntentFilterForActivity(component, launcher);
    StandInScreen[] shown = new StandInScreen[1];
    ShadowInstrumentation.runOnMainSyncNoIdle(
        () ->
            shown[0] =
                Robolectric.buildActivity(StandInScreen.class)
                    .setup()
                    .windowFocusChanged(true)
                    .get());
    return shown[0];
  }
}
