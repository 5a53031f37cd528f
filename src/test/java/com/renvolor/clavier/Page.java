/*
 * Lets a test act as the web page. send() posts a call as JSON to Capacitor's androidBridge
 * interface. run() drains the main looper and records each window.Capacitor.fromNative script the
 * bridge evaluates, and answer, events and last pick those records out by callback id. until()
 * repeats run() until a condition holds, so work done on other threads is waited for, and pass()
 * moves the clock on for delayed tasks.
 */
package com.renvolor.clavier;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as its page sees it: calls sent as native-bridge.js sends them, and what comes back. */
final class Page {
  /**
   * Initialised before the constructor body runs, so the service is published before setup()
   * builds the activity that asks for it.
   */
  final MidiService midi = MidiService.publish();
  final ActivityController<MainActivity> app;
  final WebView webView;
  /** Every message that came back to the page, in order: window.Capacitor.fromNative's argument. */
  final List<JSONObject> received = new ArrayList<>();
  private String lastScript;
  private int callbackIds;

  Page() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    // Registered before the activity is built, so the WebView package lookup during start-up finds
    // this package.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    webView = app.get().getBridge().getWebView();
  }

  /** Sends a plugin call and runs the app until the page has its answer; returns that answer. */
  JSONObject call(String method) throws Exception {
    return answer(send(method, "{}"));
  }

  /** Runs the app until the page has the answer to the call with this id; returns that answer. */
  JSONObject answer(String id) throws Exception {
    until(() -> !messages(id).isEmpty());
    // The first message carrying the id is the call's answer.
    return messages(id).get(0);
  }

  /** Subscribes the page to a plugin event; returns the callback id that its events carry. */
  String listen(String event) {
    return send("addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** The data of each event that reached the listener with this id, once there are at least count. */
  List<JSONObject> events(String id, int count) throws Exception {
    until(() -> messages(id).size() >= count);
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject message : messages(id)) events.add(message.getJSONObject("data"));
    return events;
  }

  /** The data of the latest event that reached the listener with this id. */
  JSONObject last(String id) throws Exception {
    List<JSONObject> events = events(id, 1);
    return events.get(events.size() - 1);
  }

  /** Runs every main-looper task that is due, one at a time, reading each script sent to the page. */
  void run() throws Exception {
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // The shadow keeps only the latest script, so it is read after every task. The reference
      // check skips the same script seen twice, while a new script with equal text still counts.
      if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
        // 28 is the length of "window.Capacitor.fromNative(", and the last character dropped is
        // the closing parenthesis.
        received.add(new JSONObject(script.substring(28, script.length() - 1)));
      }
      lastScript = script;
    }
  }

  /** Lets time pass on the main looper, then runs what is due. */
  void pass(long millis) throws Exception {
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    run();
  }

  /** Runs the app, and waits for its other threads, until done says so. */
  void until(BooleanSupplier done) throws Exception {
    // Polls every 5 ms for up to 10 s of real time, then fails.
    for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(5)) {
      run();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
    }
  }

  private List<JSONObject> messages(String id) {
    List<JSONObject> messages = new ArrayList<>();
    for (JSONObject message : received) {
      // optString gives an empty string for messages without a callbackId, and that matches no id.
      if (id.equals(message.optString("callbackId"))) messages.add(message);
    }
    return messages;
  }

  /** Sends a plugin call as native-bridge.js does; returns its callback id. */
  String send(String method, String options) {
    // Ids count from 1 in each Page and are shared by calls and listeners.
    String id = String.valueOf(++callbackIds);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ClavierMidi\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    return id;
  }
}
