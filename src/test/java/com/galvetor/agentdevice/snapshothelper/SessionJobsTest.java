/*
 * End-to-end tests that drive a session over a loopback socket as the host does. Each test shows
 * StandInScreen, starts SnapshotHelperInstrumentation through StandInDevice on a free port,
 * connects and exchanges one JSON line per request. call numbers requests from 1 and checks that
 * the id comes back; after each test, closing the socket must end the session thread within ten
 * seconds. In instrumentation looper mode the test thread is not the main looper, so UI changes go
 * through runOnMainSyncNoIdle.
 */
package com.galvetor.agentdevice.snapshothelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

/** Each job through the running session on the stand-in device, as the host sends it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public final class SessionJobsTest {
  private StandInScreen screen;
  private Thread session;
  private Socket host;
  private BufferedReader responses;
  private int requests;

  @Before
  public void startSession() throws Exception {
    screen = StandInScreen.show();
    int port;
    // Binding port 0 picks a free port, released at once so the session can bind it.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    session = StandInDevice.instrument(port);
    // The session thread binds asynchronously, so connecting is retried every 50 ms; the failure
    // at attempt 101 throws, after about 5 seconds.
    for (int attempt = 0; host == null; attempt++) {
      try {
        host = new Socket("127.0.0.1", port);
      } catch (IOException notYet) {
        if (attempt > 100) throw notYet;
        Thread.sleep(50);
      }
    }
    responses =
        new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8));
  }

  @After
  public void closeSession() throws Exception {
    // Closing the socket makes the session's readLine return null, which ends serve and lets the
    // instrumentation finish.
    host.close();
    session.join(10_000);
    assertFalse(session.isAlive());
  }

  private JSONObject send(String line) throws Exception {
    OutputStream out = host.getOutputStream();
    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
    // Reads exactly one line, relying on one frame per request; a request without a frame would
    // block here.
    return new JSONObject(responses.readLine());
  }

  private JSONObject call(String operation, String payload) throws Exception {
    String id = Integer.toString(++requests);
    JSONObject request = new JSONObject().put("id", id).put("operation", operation);
    request.put("payloadBase64", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP));
    JSONObject response = send(request.toString());
    assertEquals(id, response.getString("id"));
    return response;
  }

  /**
   * Returns the view's centre as an unclosed JSON object, so callers append fields or the brace;
   * e.g. a 200x50 view at (0, 100) gives x 100 and y 125.
   */
  private static String tapAt(View view, String kind) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    return "{\"kind\":\"" + kind + "\",\"x\":" + (at[0] + view.getWidth() / 2)
        + ",\"y\":" + (at[1] + view.getHeight() / 2);
  }

  private static byte[] payload(JSONObject response) throws Exception {
    return Base64.decode(response.getString("payloadBase64"), Base64.DEFAULT);
  }

  @Test
  public void appOpenStartsTheLauncherActivity() throws Exception {
    String open = "{\"kind\":\"open\",\"packageName\":\"";
    JSONObject opened = call("app", open + screen.getPackageName() + "\"}");
    assertEquals("true", opened.getString("ok"));
    String launch =
        new String(Base64.decode(opened.getString("launchOutputBase64"), Base64.DEFAULT));
    assertTrue(launch, launch.contains("Status: ok"));
    ShadowApplication device = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    assertEquals(screen.getComponentName(), device.getNextStartedActivity().getComponent());
    assertEquals("false", call("app", open + "example\"}").getString("ok"));
    // A resolver line that names no component of the package starts nothing.
    assertEquals("true", call("app", open + "com.other.app\"}").getString("componentUnavailable"));
    // Null means neither the unknown package nor the package without a component started anything.
    assertNull(device.getNextStartedActivity());
  }

  @Test
  public void screenshotIsAPngOfTheDisplay() throws Exception {
    JSONObject shot = call("screenshot", "");
    ByteBuffer png = ByteBuffer.wrap(payload(shot));
    // 0x89504e47 is the first four bytes of the PNG signature; the IHDR width and height sit at
    // offsets 16 and 20, read big-endian as ByteBuffer does by default.
    assertEquals(0x89504e47, png.getInt(0));
    Point size = displaySize();
    assertEquals(size.x, png.getInt(16));
    assertEquals(size.y, png.getInt(20));
    assertEquals("1", shot.getString("displayCount"));
  }

  @Test
  public void focusReportsTheFocusedWindow() throws Exception {
    JSONObject focus = call("focus", "");
    assertEquals(screen.getPackageName(), focus.getString("focusedPackage"));
    assertEquals("1", focus.getString("windowType"));
  }

  @Test
  public void malformedRequestsKeepTheSession() throws Exception {
    // The payload "{" is no JSON, yet its frame still echoes the id, which call asserts; "no json"
    // fails before any id is known.
    assertEquals("false", call("input", "{").getString("ok"));
    assertEquals("false", send("no json").getString("ok"));
    assertEquals("true", call("focus", "").getString("ok"));
  }

  @Test
  public void tapClicksTheButton() throws Exception {
    assertEquals("true", call("input", tapAt(screen.button, "tap") + "}").getString("ok"));
    // The click runs once the main looper takes the posted up event.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, screen.clicks);
    // A point off the screen is reported as injected=false.
    JSONObject refused = call("input", "{\"kind\":\"tap\",\"x\":-1,\"y\":5}");
    assertEquals("false", refused.getString("injected"));
  }

  @Test
  public void keyReachesTheFocusedField() throws Exception {
    call("input", "{\"kind\":\"key\",\"keyCode\":" + KeyEvent.KEYCODE_A + "}");
    assertEquals("a", screen.field.getText().toString());
  }

  @Test
  public void fillReplacesTheFieldText() throws Exception {
    ShadowInstrumentation.runOnMainSyncNoIdle(() -> screen.field.setText("old"));
    String fill = tapAt(screen.field, "fill") + ",\"text\":\"new\"}";
    assertEquals("true", call("input", fill).getString("ok"));
    assertEquals("new", screen.field.getText().toString());
    // (5, 5) is expected to hit no field, so the fill reports injected=false.
    JSONObject missed = call("input", "{\"kind\":\"fill\",\"x\":5,\"y\":5,\"text\":\"x\"}");
    assertEquals("false", missed.getString("injected"));
  }

  @Test
  public void snapshotHoldsTheFieldAndTheExtent() throws Exception {
    ShadowInstrumentation.runOnMainSyncNoIdle(() -> screen.field.setText("typed"));
    String xml = new String(payload(call("snapshot", "")), StandardCharsets.UTF_8);
    Point size = displaySize();
    String extent = "<hierarchy width=\"" + size.x + "\" height=\"" + size.y + "\">";
    assertTrue(xml, xml.startsWith(extent));
    Rect field = new Rect();
    screen.field.getBoundsOnScreen(field);
    String bounds = "[" + field.left + "," + field.top + "][" + field.right + "," + field.bottom;
    // The match relies on node() writing text, content-desc, resource-id and bounds in that order,
    // so the field must have no description or resource id; the trailing space is where clickable
    // follows.
    assertTrue(xml, xml.contains(" text=\"typed\" bounds=\"" + bounds + "]\" "));
  }

  /**
   * The real size, against which the snapshot extent and the PNG header are compared.
   */
  private static Point displaySize() {
    Point size = new Point();
    RuntimeEnvironment.getApplication()
        .getSystemService(DisplayManager.class)
        .getDisplay(Display.DEFAULT_DISPLAY)
        .getRealSize(size);
    return size;
  }
}
