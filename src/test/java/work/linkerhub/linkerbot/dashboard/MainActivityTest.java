/*
 * Robolectric tests that launch the app's launcher activity and check that its Capacitor bridge
 * registers LocalWifi and serves a page that calls getCurrentNetwork. The helpers set Wi-Fi state
 * through shadows, post the page's call to the androidBridge interface, answer the permission
 * prompt, and idle the loopers until the reply appears as the WebView's last evaluated JavaScript.
 */
package work.linkerhub.linkerbot.dashboard;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.webkit.*;
import com.getcapacitor.*;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.HostServiceWorkers.class)
public class MainActivityTest {
  /**
   * These are the permissions the prompt must request, in this order, because answerPrompt
   * compares the arrays exactly and gives both the same result.
   */
  private static final String[] WIFI = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.NEARBY_WIFI_DEVICES" };
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;

  /** Robolectric has no WebView provider to give this part of the host. */
  @Implements(ServiceWorkerController.class)
  public static class HostServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The stub controller returns null settings and ignores the client, so any call to
      // getInstance during setup still gets an object.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void launch() {
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "140";
    // Registers a current WebView package for the shadow to report while the activity sets up.
    ShadowWebView.setCurrentWebViewPackage(provider);
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Checks that the manifest's launch intent resolves to MainActivity, so the activity starts
    // the way the launcher would start it.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  @Test
  public void startsTheBridgeWithLocalWifiAndServesThePage() throws Exception {
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("LocalWifi"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // The WebView's request for the page
    WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : Map.of());
    // The proxy returns the root URL for getUrl and an empty map for every other method, such as
    // the request headers.
    String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
    assertTrue(page.contains("'LocalWifi', 'getCurrentNetwork'") && page.contains("androidBridge"));
  }

  /**
   * A null name leaves the SSID unset, which gives a Wi-Fi transport without a readable network
   * name.
   */
  private void onWifi(String name) {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
        new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
    WifiInfo.Builder info = new WifiInfo.Builder();
    if (name != null) {
      info.setSsid(name.getBytes());
    }
    shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info.build());
  }

  private String callFromPage() {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{\"callbackId\":\"7\",\"pluginId\":\"LocalWifi\",\"methodName\":\"getCurrentNetwork\"}");
    return answer();
  }

  /**
   * Takes the permission request the activity started for a result and returns the bridge's reply
   * to it.
   */
  private String answerPrompt(int grant) {
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertArrayEquals(WIFI, prompt.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, prompt.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant, grant }));
    return answer();
  }

  private String answer() {
    // Idles every looper three times, so work that one looper posts to another runs before the
    // reply is read.
    for (int round = 0; round < 3; round++) {
      ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    }
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  @Test
  public void answersTheSsidOnWifiAndRejectsOffIt() {
    // With both permissions granted and no Wi-Fi transport set, the first call gets the
    // not-connected rejection.
    shadowOf(app).grantPermissions(WIFI);
    assertTrue(callFromPage().contains("{\"message\":\"手机当前未连接 Wi-Fi\"}"));
    onWifi(null);
    assertTrue(callFromPage().contains("{\"message\":\"未读取到手机当前连接的 Wi-Fi，请确认系统定位服务已开启\"}"));
    onWifi("Lab");
    assertTrue(callFromPage().contains("\"success\":true,\"data\":{\"ssid\":\"Lab\"}"));
  }

  @Test
  public void asksForLocationAndNearbyWifiFirst() {
    onWifi("Lab");
    callFromPage();
    assertTrue(answerPrompt(PERMISSION_DENIED).contains("{\"message\":\"读取当前 Wi-Fi 需要附近设备或位置权限\"}"));
    // The second call prompts again; granting in the shadow first means later permission checks
    // pass along with the granted result.
    callFromPage();
    shadowOf(app).grantPermissions(WIFI);
    assertTrue(answerPrompt(PERMISSION_GRANTED).contains("{\"ssid\":\"Lab\"}"));
  }
}
