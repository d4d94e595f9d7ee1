/*
 * Exposes the current Wi-Fi network name to the Capacitor web layer as the "LocalWifi" plugin.
 * getCurrentNetwork first checks permissions. If any are missing, it requests them and returns,
 * and wifiPermissionCallback later re-checks them and continues. With permissions granted,
 * resolveCurrentNetwork confirms the active network is Wi-Fi, reads and unquotes the SSID, and
 * resolves the call with { ssid }.
 */
package work.linkerhub.linkerbot.dashboard;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "LocalWifi",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "nearbyWifi", strings = { Manifest.permission.NEARBY_WIFI_DEVICES })
    }
)
public class LocalWifiPlugin extends Plugin {
  @PluginMethod
  public void getCurrentNetwork(PluginCall call) {
    if (!hasWiFiPermissions()) {
      // On Android 13 and above, hasWiFiPermissions needs both aliases granted, so both are
      // requested together.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestPermissionForAliases(new String[] { "location", "nearbyWifi" }, call, "wifiPermissionCallback");
      } else {
        requestPermissionForAlias("location", call, "wifiPermissionCallback");
      }
      // The call stays pending; wifiPermissionCallback receives it after the user answers the
      // permission prompt.
      return;
    }

    resolveCurrentNetwork(call);
  }

  @PermissionCallback
  private void wifiPermissionCallback(PluginCall call) {
    if (!hasWiFiPermissions()) {
      call.reject("读取当前 Wi-Fi 需要附近设备或位置权限");
      return;
    }

    resolveCurrentNetwork(call);
  }

  // Location must be granted on every version; nearbyWifi is checked only on Android 13 and above.
  private boolean hasWiFiPermissions() {
    PermissionState locationState = getPermissionState("location");
    if (locationState != PermissionState.GRANTED) {
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true;
    }

    return getPermissionState("nearbyWifi") == PermissionState.GRANTED;
  }

  private void resolveCurrentNetwork(PluginCall call) {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      Network activeNetwork = connectivityManager.getActiveNetwork();
      NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
      // Capabilities are null when there is no active network, so this also rejects when the phone
      // is offline.
      if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        call.reject("手机当前未连接 Wi-Fi");
        return;
      }

      WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
      // Android reports "<unknown ssid>" instead of the name when it withholds the SSID.
      if (ssid == null || ssid.trim().isEmpty() || "<unknown ssid>".equals(ssid)) {
        call.reject("未读取到手机当前连接的 Wi-Fi，请确认系统定位服务已开启");
        return;
      }

      // The system reports the SSID wrapped in double quotes
      if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
        // Example: "\"Home\"" becomes "Home". The length check stops a lone quote from reaching
        // substring(1, 0), which would throw.
        ssid = ssid.substring(1, ssid.length() - 1);
      }

      JSObject data = new JSObject();
      data.put("ssid", ssid);
      call.resolve(data);
    } catch (SecurityException error) {
      // Catches permission errors from the system services, such as a permission revoked after the
      // check.
      call.reject("没有权限读取手机当前连接的 Wi-Fi", error);
    }
  }
}
