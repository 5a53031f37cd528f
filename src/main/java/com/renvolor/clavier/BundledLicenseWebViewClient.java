/*
 * Serves the web bundle's LICENSE asset as text/plain UTF-8 to requests on the app's own scheme
 * and host whose last path segment is LICENSE. Every other request goes to BridgeWebViewClient,
 * and so does this one when the asset cannot be opened.
 */
package com.renvolor.clavier;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;

/**
 * Capacitor's local server answers every path without a '.' in its last segment with index.html,
 * so the bundled licence file "LICENSE" is served here instead, as plain text.
 */
public class BundledLicenseWebViewClient extends BridgeWebViewClient {
  private final Bridge bridge;
  // The bridge fixes its local URL when it is built, before this client.
  private final Uri app;

  public BundledLicenseWebViewClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
    this.app = Uri.parse(bridge.getLocalUrl());
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if ("LICENSE".equals(url.getLastPathSegment())
        && app.getScheme().equals(url.getScheme())
        && app.getAuthority().equals(url.getAuthority())) {
      try {
        return new WebResourceResponse("text/plain", "UTF-8",
          bridge.getContext().getAssets().open(Bridge.DEFAULT_WEB_ASSET_DIR + "/LICENSE"));
      } catch (IOException missing) {
        // Without the file the request goes on to Capacitor's local server.
      }
    }
    return super.shouldInterceptRequest(view, request);
  }
}
