/*
 * Robolectric tests that start MainActivity with its Capacitor bridge and then drive it the way
 * the web page would. JSON messages go to the bridge's JavaScript interface, reach the ExifReader
 * plugin, and the reply is read back from the last JavaScript the WebView evaluated. launch runs
 * before every test and fixes the WebView package, target SDK and status-bar contrast the activity
 * starts with. A test posts through call, then reads with reply, in that order; photo writes fresh
 * JPEGs whose EXIF each test sets and saves before asking for metadata. One test changes
 * Build.VERSION.SDK_INT by reflection to reach API-dependent permission branches.
 */
package cz.selsatia.app;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host's part: Robolectric has no service workers, so the bridge gets a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call builds a new anonymous controller, so no state carries between bridge
            // starts.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // The host has no settings object to hand back, and the client setter below
                    // discards whatever it receives.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Both fields are reassigned in launch before each test.
     */
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // The host has no WebView provider; the bridge checks its version at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Where edge-to-edge isn't enforced (target below 35) and the theme enforces status bar contrast,
        // only MainActivity's own lines turn both off.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 34;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Calling getDecorView installs the window's decor now, so the contrast flag is set on a
        // built window before setup runs MainActivity's own code.
        controller.get().getWindow().getDecorView();
        controller.get().getWindow().setStatusBarContrastEnforced(true);
        // setup drives the activity through create, start, resume and visible, so the bridge and
        // its WebView exist afterwards.
        activity = controller.setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Calls ExifReader as the web front end does; returns the bridge's last reply to the page. */
    private JSONObject call(String method, Object uri) throws Exception {
        // The bridge's message handler is registered on the WebView under the name androidBridge;
        // taking it from the shadow lets the test post messages with no page loaded.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // putOpt drops a null uri, so options is empty for null and holds an empty string for "",
        // and both reach the plugin's missing-uri check.
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", "ExifReader")
            .put("methodName", method).put("options", new JSONObject().putOpt("uri", uri)).toString());
        return reply();
    }

    private JSONObject reply() throws Exception {
        // The plugin runs on the bridge's thread and replies through the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Idling every looper runs tasks queued on the bridge's handler thread, which may in
            // turn post the reply to the main thread.
            shadowOf(looper).idle();
        }
        // The main looper is idled last, after the others, so a reply posted there during the loop
        // is evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script wraps the result in a call such as fn({"success":true}); taking the
        // text between the first '(' and the last ')' leaves {"success":true}. No evaluated script
        // gives null, as when a permission request is still pending.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private String error(Object uri) throws Exception {
        return call("getMetadata", uri).getJSONObject("error").getString("message");
    }

    /** Writes a small JPEG; the caller sets its EXIF. */
    private ExifInterface photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compressing an 8 by 8 bitmap at quality 90 yields a valid JPEG for ExifInterface to
            // write into, and rewriting the file drops any tags saved earlier.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Tags set on the returned object reach the file only after saveAttributes.
        return new ExifInterface(file.getPath());
    }

    @Test
    public void startsBridgeWithPluginAndLoadsFrontEndEdgeToEdge() throws Exception {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("ExifReader"));
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        // The local server asks a request for its URL and headers only.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WebResourceRequest.class },
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : new HashMap<>());
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page.contains("<h1>Selsatia</h1>"));
        // All three window checks must read false after MainActivity's setup, although launch
        // enabled status-bar contrast.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertFalse(activity.getWindow().isStatusBarContrastEnforced());
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
    }

    @Test
    public void backGoesBackInHistoryElseMovesTaskToBack() {
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history available, back navigates the WebView exactly once and leaves the task
        // where it is.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Without history, the task moves to the back while the activity stays alive.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void requestPhotoPermissionsAsksPerApiLevelAndResolvesWhenDenied() throws Exception {
        // At API 33 media images are requested together with media location.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        // No reply yet: the plugin waits for the permission result before it answers.
        assertNull(call("requestPhotoPermissions", null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Set.of(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION), Set.of(asked.requestedPermissions));
        // -1 is PackageManager.PERMISSION_DENIED for both; the call still resolves with success
        // and an empty data object.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1, -1 });
        JSONObject reply = reply();
        assertTrue(reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("data").length());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        call("requestPhotoPermissions", null);
        assertEquals(Set.of(READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION),
            Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // At API 28 only external storage is asked, since media location permission exists from
        // API 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        call("requestPhotoPermissions", null);
        assertEquals(Set.of(READ_EXTERNAL_STORAGE), Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void getMetadataReadsPositionAltitudeAndDateTimeFromFileAndContentUris() throws Exception {
        File file = new File(activity.getCacheDir(), "gps.jpg");
        ExifInterface exif = photo(file);
        exif.setLatLong(50.0755, 14.4378);
        exif.setAltitude(235.5);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2023:05:01 18:30:00");
        // Both dates are set, and the expected dateTime is the original one, so DATETIME_ORIGINAL
        // wins over DATETIME.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:01:01 00:00:00");
        exif.saveAttributes();
        JSONObject data = call("getMetadata", Uri.fromFile(file)).getJSONObject("data");
        assertEquals(50.0755, data.getDouble("lat"), 1e-4);
        assertEquals(14.4378, data.getDouble("lng"), 1e-4);
        assertEquals(235.5, data.getDouble("altitude"), 1e-6);
        assertEquals("2023:05:01 18:30:00", data.getString("dateTime"));

        // photo rewrites the file, so the earlier GPS and altitude are gone.
        exif = photo(file);
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2022:02:02 10:00:00");
        exif.saveAttributes();
        data = call("getMetadata", Uri.fromFile(file)).getJSONObject("data");
        // With only DATETIME present, data holds exactly one key, so absent position and altitude
        // are left out rather than sent as null.
        assertEquals("{\"dateTime\":\"2022:02:02 10:00:00\"}", data.toString());

        exif = photo(file);
        // Negative values check the southern and western hemispheres, which EXIF stores as
        // reference letters beside unsigned values.
        exif.setLatLong(-33.8688, -70.6693);
        exif.saveAttributes();
        Uri content = Uri.parse("content://media/external/images/media/7");
        // MediaStore keeps GPS tags in the original only.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_MEDIA_LOCATION);
        // The stream is registered only under the require-original URI, so the read succeeds only
        // if the plugin, having the granted media location permission, opens that URI.
        shadowOf(activity.getContentResolver()).registerInputStream(MediaStore.setRequireOriginal(content), new FileInputStream(file));
        data = call("getMetadata", content).getJSONObject("data");
        assertEquals(-33.8688, data.getDouble("lat"), 1e-4);
        assertEquals(-70.6693, data.getDouble("lng"), 1e-4);
        // No altitude was written, so the key is absent.
        assertFalse(data.has("altitude"));
    }

    @Test
    public void getMetadataRejectsMissingUriAndUnreadableFile() throws Exception {
        assertEquals("Missing uri parameter", error(null));
        // An empty string is rejected the same way as an absent uri.
        assertEquals("Missing uri parameter", error(""));
        // A file URI that cannot be opened yields an error whose message begins with this prefix.
        assertTrue(error("file:///no/such/photo.jpg").startsWith("Failed to read EXIF data"));
    }
}
