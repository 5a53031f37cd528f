package com.renvolor.clavier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startsWithThePluginAndThePage() throws Exception {
    Page page = new Page();
    Bridge bridge = page.app.get().getBridge();
    assertNotNull(bridge.getPlugin("ClavierMidi"));
    assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
    assertTrue(shadowOf(page.webView).getWebViewClient() instanceof BundledLicenseWebViewClient);
    assertEquals("{\"devices\":[]}", page.call("start").getJSONObject("data").toString());
  }

  @Test
  public void servesTheBundledLicenceAsText() throws Exception {
    Page page = new Page();
    WebResourceResponse licence = request(page, "https://localhost/LICENSE");
    assertEquals("text/plain", licence.getMimeType());
    // The expected text is the Capacitor package's own LICENSE read from node_modules. So the test
    // needs that folder in the working directory, and the bundled asset must match it byte for
    // byte.
    assertEquals(new String(Files.readAllBytes(Paths.get("node_modules/@capacitor/android/LICENSE")),
      StandardCharsets.UTF_8), text(licence));
    WebResourceResponse start = request(page, "https://localhost/");
    assertEquals("text/html", start.getMimeType());
    assertTrue(text(start).contains("registerPlugin('ClavierMidi')"));
  }

  private static WebResourceResponse request(Page page, String url) {
    // Hands a minimal GET request straight to the client, skipping the WebView's loading, so the
    // result is exactly what shouldInterceptRequest returns.
    return shadowOf(page.webView).getWebViewClient().shouldInterceptRequest(page.webView, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  private static String text(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }
}
