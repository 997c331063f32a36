/*
 * Exposes a Capacitor plugin that lets the web layer ask whether this app may install packages,
 * and then download, verify and hand an APK to the system installer. install checks its arguments
 * and the install permission, and sends the user to the settings page when that permission is
 * missing. Otherwise the shared worker thread calls download, which hashes the bytes as it writes
 * them. It then compares that hex digest with the caller's value and starts the installer through
 * a FileProvider URI on the UI thread.
 */
package nl.zalrevo.monkeyswing;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    /**
     * Static, so every plugin instance queues on this one worker, which is what keeps concurrent
     * calls off the same destination file.
     */
    private static final Executor installs = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void canInstall(PluginCall call) {
        // Resolves with an allowed flag, for example false on Android 8 and later until the user
        // grants the permission.
        var ret = new JSObject();
        ret.put("allowed", canInstall());
        call.resolve(ret);
    }

    @PluginMethod
    public void install(PluginCall call) {
        var url = call.getString("url");
        var sha256 = call.getString("sha256");
        // Arguments are checked before the permission, so a malformed call never opens the
        // settings page.
        if (url == null || sha256 == null) {
            call.reject("url and sha256 are required");
            return;
        }
        if (!canInstall()) {
            // Jump into the setting page so that the user can enable installing
            // apps from our app.
            var intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            // Hurry back.
            call.reject("allow installing apps from this app first", "NEEDS_PERMISSION");
            return;
        }
        // Download and verify on a background thread so we don't block the UI.
        installs.execute(() -> {
            try {
                var directory = new File(getContext().getCacheDir(), "updates");
                directory.mkdirs();
                // A fixed name means each download overwrites the previous one; installs run in turn.
                var destination = new File(directory, "update.apk");
                var checksum = download(url, destination);
                // Case-insensitive because download emits lowercase hex, so a caller passing
                // uppercase digits still matches.
                if (!checksum.equalsIgnoreCase(sha256)) {
                    // Delete the file to avoid collecting zombies.
                    destination.delete();
                    call.reject("downloaded APK has the wrong checksum", "BAD_CHECKSUM");
                    return;
                }
                // The authority must match a provider declared with this suffix; an exception from
                // this lookup falls to the catch below as DOWNLOAD_FAILED.
                var uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", destination);
                var intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().runOnUiThread(() -> {
                    // Jump into the system package installer.
                    getActivity().startActivity(intent);
                    // Hurry back.
                    call.resolve();
                });
            } catch (Exception e) {
                call.reject("download failed: " + e.getMessage(), "DOWNLOAD_FAILED", e);
            }
        });
    }

    private boolean canInstall() {
        // Before Android 8 there is no per-app install permission to check, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private static String download(String url, File destination) throws Exception {
        var connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any other status aborts before the file is opened, so an earlier update.apk is left
            // untouched.
            if (code != 200)
                throw new Exception("HTTP " + code);
            var digest = MessageDigest.getInstance("SHA-256");
            try (var in = connection.getInputStream();
                    var out = new FileOutputStream(destination)) {
                var buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            var checksum = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and the 32-byte
            // digest gives 64 characters.
            for (byte b : digest.digest())
                checksum.append(String.format("%02x", b));
            return checksum.toString();
        } finally {
            // Runs on success and failure alike, so a thrown status error still releases the
            // connection.
            connection.disconnect();
        }
    }
}
