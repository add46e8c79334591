/*
 * Starts the Capacitor bridge, registering the TtsFile plugin first so the bridge includes it.
 */
package com.obteto.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(TtsFilePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
