/*
 * Runs in the instrumentation process. onCreate reads the port and starts the instrumentation
 * thread, whose onStart listens on loopback, accepts one host and hands the socket to serve. serve
 * reads requests line by line, sends snapshot to AccessibilityTreeCapture and every other
 * operation to AutomationCommandHandler, and writes each frame with a newline and a flush. When
 * the host closes the connection, readLine returns null, the sockets close and finish reports the
 * result.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by am instrument with -e port N. Serves one host connection on the loopback port as one
 * session, a JSON request per line and a response frame per line, then finishes.
 */
public final class SnapshotHelperInstrumentation extends Instrumentation {
  private int port;

  @Override
  public void onCreate(Bundle arguments) {
    super.onCreate(arguments);
    // A missing or non-numeric port throws here, before start(), so no session thread runs.
    port = Integer.parseInt(arguments.getString("port"));
    start();
  }

  @Override
  public void onStart() {
    Bundle results = new Bundle();
    int resultCode = Activity.RESULT_OK;
    // With backlog 1 on the loopback address only the first local connection is served; the server
    // socket closes with this try, so later connects are refused.
    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Socket host = server.accept()) {
      UiAutomation automation = getUiAutomation();
      Context displayContext =
          getContext()
              .createDisplayContext(
                  ScreenshotDisplay.displays(getContext()).getDisplay(Display.DEFAULT_DISPLAY));
      serve(host, automation, displayContext);
    } catch (Exception failure) {
      results.putString("error", failure.toString());
      resultCode = Activity.RESULT_CANCELED;
    }
    finish(resultCode, results);
  }

  /** A line that is no JSON object gets an error frame; the session goes on. */
  private static void serve(Socket host, UiAutomation automation, Context displayContext)
      throws Exception {
    BufferedReader requests =
        new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8));
    OutputStream responses = host.getOutputStream();
    SessionResponseWriter.FrameSink sink =
        frame -> {
          responses.write((frame.json + "\n").getBytes(StandardCharsets.UTF_8));
          responses.flush();
        };
    for (String line; (line = requests.readLine()) != null; ) {
      JSONObject request;
      try {
        request = new JSONObject(line);
      } catch (JSONException malformed) {
        sink.write(SessionResponseWriter.errorFrame(null, malformed));
        continue;
      }
      // optString gives an empty string for a missing id or operation, so a request without an
      // operation goes to AutomationCommandHandler.
      String id = request.optString("id");
      String operation = request.optString("operation");
      if ("snapshot".equals(operation)) {
        AccessibilityTreeCapture.writeSnapshotResponse(sink, id, automation, displayContext);
      } else {
        AutomationCommandHandler.writeSessionResponse(
            sink, id, operation, request.optString("payloadBase64"), automation, displayContext);
      }
    }
  }
}
