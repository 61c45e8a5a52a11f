/*
 * Handles app commands. It first checks that packageName has at least two dot-separated segments
 * of letters, digits and underscores. For the only supported kind, open, it asks the package
 * manager through a UiAutomation shell for the package's launcher activity, and if a component
 * comes back it starts that component with am start -W. The result Bundle gets either
 * componentUnavailable or the Base64 of the launch command's combined output. Each shell call
 * feeds one command to an sh process and captures its stdout and stderr up to 64 KiB.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.app.UiAutomation;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ApplicationCommandHandler {
  private ApplicationCommandHandler() {}

  static void execute(UiAutomation automation, JSONObject command, Bundle result)
      throws Exception {
    String packageName = command.getString("packageName");
    // Each segment must start with a letter and there must be at least one dot. For example,
    // com.example.app passes, while example or com.example;ls fail, so no shell metacharacters
    // reach the commands built below.
    if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
      throw new IllegalArgumentException("Invalid application package");
    }
    switch (command.getString("kind")) {
      case "open":
        open(automation, packageName, result);
        return;
      default:
        throw new IllegalArgumentException("Unknown application operation");
    }
  }

  private static void open(UiAutomation automation, String packageName, Bundle result)
      throws Exception {
    String resolved =
        shell(
            automation,
            "cmd package resolve-activity --brief -a android.intent.action.MAIN "
                + "-c android.intent.category.LAUNCHER "
                + packageName);
    // Only the last line of the trimmed output is examined, and trimming first keeps a trailing
    // blank line from becoming the candidate.
    String[] lines = resolved.trim().split("\\n");
    String component = lines[lines.length - 1].trim();
    // Accepts only the form packageName/class, for example com.example.app/.MainActivity. Any
    // other final line, such as an error message, is reported as componentUnavailable rather than
    // thrown.
    if (!component.matches(Pattern.quote(packageName) + "/[A-Za-z_.$][A-Za-z0-9_.$]*")) {
      result.putString("componentUnavailable", "true");
      return;
    }
    // The component is wrapped in single quotes so that a $ allowed by the pattern above is not
    // expanded by sh.
    result.putString(
        "launchOutputBase64",
        Base64.encodeToString(
                shell(
                    automation,
                    "am start -W -a android.intent.action.MAIN "
                        + "-c android.intent.category.DEFAULT "
                        + "-c android.intent.category.LAUNCHER "
                        + "-n '"
                        + component
                        + "'")
                    .getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP));
  }

  private static String shell(UiAutomation automation, String command) throws Exception {
    ParcelFileDescriptor[] descriptors = automation.executeShellCommandRw("sh");
    if (descriptors == null || descriptors.length != 2) {
      throw new IllegalStateException("Application shell command was unavailable");
    }
    try (InputStream output = new ParcelFileDescriptor.AutoCloseInputStream(descriptors[0]);
        OutputStream input = new ParcelFileDescriptor.AutoCloseOutputStream(descriptors[1]);
        ByteArrayOutputStream captured = new ByteArrayOutputStream()) {
      // exec 2>&1 sends stderr into stdout for the rest of the script, so error text lands in the
      // same captured output.
      input.write(("exec 2>&1\n" + command + "\n").getBytes(StandardCharsets.UTF_8));
      // Closing stdin sends EOF, so sh exits after the one command and the read loop below reaches
      // -1.
      input.close();
      byte[] buffer = new byte[4096];
      for (int read; (read = output.read(buffer)) != -1; ) {
        // Checked before each write, so the capture never exceeds 64 KiB; reaching the cap throws
        // instead of returning truncated output.
        if (captured.size() + read > 64 * 1024) {
          throw new IllegalStateException("Application command output exceeded its limit");
        }
        captured.write(buffer, 0, read);
      }
      return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
