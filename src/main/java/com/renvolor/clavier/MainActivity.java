/*
 * Starts the bridge activity with the MIDI plugin registered and a custom web view client
 * installed.
 */
package com.renvolor.clavier;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ClavierMidiPlugin.class);
    super.onCreate(savedInstanceState);
    bridge.setWebViewClient(new BundledLicenseWebViewClient(bridge));
  }
}
