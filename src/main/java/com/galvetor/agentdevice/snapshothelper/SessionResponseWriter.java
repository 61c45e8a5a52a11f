/*
 * Builds and writes the response lines of a session. A Bundle of string values, keyed by id, ok
 * and the operation's fields, becomes a JSON object, with any binary payload carried as base64.
 * respondOnce makes each request yield exactly one frame, either the producer's or the failure
 * frame built from whatever it threw.
 */
package com.galvetor.agentdevice.snapshothelper;

import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Encodes session responses as one line of JSON each, and writes exactly one per request. */
final class SessionResponseWriter {
  private SessionResponseWriter() {}

  interface FrameSink {
    void write(Frame frame) throws IOException;
  }

  /** One encoded response: a JSON object without its line break. */
  static final class Frame {
    final String json;

    Frame(String json) {
      this.json = json;
    }
  }

  interface Producer {
    Frame produce() throws Exception;
  }

  interface FailureFrame {
    Frame frame(Throwable failure);
  }

  static Bundle sessionResponseBundle(String id) {
    Bundle result = new Bundle();
    result.putString("id", id);
    return result;
  }

  /** Every string value of the bundle, then a non-empty payload as payloadBase64. */
  static Frame encodeSessionResponse(Bundle result, byte[] payload) throws JSONException {
    JSONObject json = new JSONObject();
    // getString gives null for a non-string value and JSONObject.put with null removes the key, so
    // only string fields reach the JSON.
    for (String key : result.keySet()) {
      json.put(key, result.getString(key));
    }
    if (payload.length > 0) {
      // NO_WRAP keeps the base64 free of line breaks, which the one-line-per-frame protocol needs.
      json.put("payloadBase64", Base64.encodeToString(payload, Base64.NO_WRAP));
    }
    return new Frame(json.toString());
  }

  /** ok=false with the failure's message, then the extra key and value pairs in order. */
  static Frame errorFrame(String id, Throwable failure, String... extra) {
    Bundle result = sessionResponseBundle(id);
    result.putString("ok", "false");
    String message = failure.getMessage();
    result.putString("error", message == null ? failure.toString() : message);
    // An odd trailing element is ignored; e.g. three extras put only the first pair.
    for (int pair = 0; pair + 1 < extra.length; pair += 2) {
      result.putString(extra[pair], extra[pair + 1]);
    }
    try {
      return encodeSessionResponse(result, new byte[0]);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Any throwable from the producer becomes the failure frame. A failed write is thrown, never
   * followed by a second frame.
   */
  static void respondOnce(FrameSink sink, Producer producer, FailureFrame onFailure)
      throws IOException {
    Frame frame;
    try {
      frame = producer.produce();
    } catch (Throwable failure) {
      frame = onFailure.frame(failure);
    }
    sink.write(frame);
  }
}
