/*
 * Robolectric tests that start MainActivity and drive its ApkUpdater plugin the way the page's
 * JavaScript does, by posting bridge messages and reading the bridge's reply from the WebView's
 * last evaluated JavaScript. Before each test, start() serves an APK from a local HTTP server,
 * sets a WebView package and creates the activity, and stop() shuts the server down afterwards.
 * Every posted message takes the next value of a shared counter as its callback id, so call() can
 * wait for the reply to the last one.
 */
package nl.zalrevo.monkeyswing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.*;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    // Stands in for the device's service workers, which Robolectric's WebView lacks.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final byte[] APK = "an APK".getBytes();
    // SHA-256 of APK, in upper case.
    private static final String SHA256 = "F937B3032A66E1FE87A1D6AEB061086A4F5A753D72508837E73ED3637054827F";

    private HttpServer server;
    private MainActivity activity;
    /**
     * Counts messages across one test, so callback ids keep rising and a reply to an earlier
     * message never matches a later id.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which install() reads back to build each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            // Holding the body back for 0.3 s keeps a download open, so two installs posted back
            // to back overlap.
            java.util.concurrent.locks.LockSupport.parkNanos(300_000_000);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        // Each exchange runs on its own thread, so a second request is not queued behind the first
        // one's pause.
        server.setExecutor(command -> new Thread(command).start());
        server.start();
        // A current WebView package and version are set before setupActivity, so the bridge finds
        // them while the activity is created.
        var webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric keeps this from one test to the next.
        allowInstalls(false);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The file the plugin is expected to download into, under the activity's cache directory.
     */
    private Path download() {
        return activity.getCacheDir().toPath().resolve("updates/update.apk");
    }

    private void allowInstalls(boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    // Posts messages as the page's JavaScript does, and waits for the bridge's answer to the last.
    private String call(String method, String... options) throws Exception {
        var webView = shadowOf(activity.getBridge().getWebView());
        for (var option : options)
            ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + ++calls
                    + "\",\"pluginId\":\"ApkUpdater\",\"methodName\":\"" + method + "\",\"options\":" + option + "}");
        var callbackId = "\"callbackId\":\"" + calls + "\"";
        // Idling the main looper runs callbacks that background threads have posted, and polling
        // stops after 1000 rounds of at least 10 ms each.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            var answer = webView.getLastEvaluatedJavascript();
            // The closing quote in callbackId stops id 1 from matching a reply to id 11.
            if (answer != null && answer.contains(callbackId))
                return answer;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    private String install(String path, String... sha256s) throws Exception {
        // One message goes out per checksum, all for the same URL, so install("/update.apk", "0",
        // SHA256) posts two messages and returns the reply to the second.
        return call("install", java.util.Arrays.stream(sha256s).map(sha256 -> "{\"url\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + path + "\",\"sha256\":\"" + sha256 + "\"}").toArray(String[]::new));
    }

    @Test
    public void startsWithApkUpdaterOnItsBridge() {
        assertNotNull(activity.getBridge().getPlugin("ApkUpdater"));
    }

    @Test
    public void canInstallAnswersWhetherTheAppMayInstallPackages() throws Exception {
        assertTrue(call("canInstall", "{}").contains("{\"allowed\":false}"));
        allowInstalls(true);
        assertTrue(call("canInstall", "{}").contains("{\"allowed\":true}"));
    }

    @Test
    public void installHandsTheCheckedDownloadToTheInstaller() throws Exception {
        allowInstalls(true);
        // A wrong checksum posted just before must leave this download alone.
        assertTrue(install("/update.apk", "0", SHA256).contains("\"success\":true"));
        var intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("content://nl.zalrevo.monkeyswing.fileprovider/"));
        assertArrayEquals(APK, Files.readAllBytes(download()));
    }

    @Test
    public void installRejectsWhatItCannotInstall() throws Exception {
        // Installs are not allowed here, and the test expects NEEDS_PERMISSION even though both
        // arguments are empty.
        assertTrue(install("", "").contains("\"code\":\"NEEDS_PERMISSION\""));
        var settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:nl.zalrevo.monkeyswing", settings.getDataString());
        allowInstalls(true);
        // With installs allowed, an empty url and no sha256 must fail on the arguments.
        assertTrue(call("install", "{\"url\":\"\"}").contains("url and sha256 are required"));
        // SHA256 starts with F, so putting 0 in its place gives a checksum that the download
        // cannot match, and no file may be left behind.
        assertTrue(install("/update.apk", "0" + SHA256.substring(1)).contains("\"code\":\"BAD_CHECKSUM\""));
        assertFalse(Files.exists(download()));
        // HttpServer answers 404 for a path with no context.
        assertTrue(install("/missing.apk", SHA256).contains("\"code\":\"DOWNLOAD_FAILED\""));
        // None of the failed installs after the settings screen may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
