/*
 * Capacitor host activity that registers LocalWifiPlugin before super.onCreate builds the bridge.
 */
package work.linkerhub.linkerbot.dashboard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(LocalWifiPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
