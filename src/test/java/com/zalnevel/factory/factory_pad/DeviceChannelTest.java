/*
 * Drives a started MainActivity's method channels through FakeDart and checks what each channel
 * answers and what it starts. Each test gets a fresh activity from start(). It then uses
 * Robolectric shadows to set device state: build fields, package-manager resolution, install
 * permission and whether a vibrator exists. The same shadows read back the intents and vibration
 * patterns the handlers produced. Replies are read from FakeDart.Reply, whose value() and
 * errorCode() first assert the reply kind.
 */
package com.zalnevel.factory.factory_pad;

import static com.zalnevel.factory.factory_pad.FakeDart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** The start and the four device channels, played as Dart would. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    private MainActivity activity;
    private FakeDart dart;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the channel handlers are
        // registered before any test calls them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new FakeDart(activity);
    }

    @Test
    public void startRegistersEveryChannel() {
        // Twelve channel names, including the two event channels; each must already have a handler
        // on the executor.
        String[] channels = {
            "factory_pad/device_info", "factory_pad/apk_installer", "factory_pad/haptics", "factory_pad/app_link",
            "factory_pad/nfc_issuer", "factory_pad/pcr532", "factory_pad/camera_diagnostics",
            "factory_pad/camera_diagnostics/events", "factory_pad/ble_diagnostics", "factory_pad/ble_diagnostics/events",
            "factory_pad/ble_scan/methods", "factory_pad/ble_scan/events"};
        for (String channel : channels) {
            assertTrue(channel, dart.executor.hasHandler(channel));
        }
        assertNotNull(activity.getFlutterEngine().getPlatformViewsController()
            .getFactory("factory_pad/camera_diagnostics/view"));
        // Each of these five channels is sent a method none of them knows. await(1000) runs the
        // main looper, so a reply posted there still arrives before its kind is read.
        for (String channel : new String[] {"factory_pad/nfc_issuer", "factory_pad/camera_diagnostics",
                "factory_pad/ble_diagnostics", "factory_pad/ble_scan/methods", "factory_pad/pcr532"}) {
            assertEquals(channel, "notImplemented", dart.invoke(channel, "noSuchMethod", args()).await(1000).kind);
        }
        // There is no await here: the device_info channel answers notImplemented for an unknown
        // method during invoke itself.
        assertEquals("notImplemented", dart.invoke("factory_pad/device_info", "vibrate", args()).kind);
    }

    @Test
    public void deviceModelJoinsManufacturerUnlessRepeated() {
        // Each row is manufacturer, model and expected result. The manufacturer is prefixed unless
        // the model already carries it, compared ignoring case, so the second row keeps the model
        // as given. A blank manufacturer gives the model alone.
        String[][] cases = {{"Acme", "X1", "Acme X1"}, {"Acme", "ACME X1", "ACME X1"}, {"", "X1", "X1"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            // ShadowBuild values are read at call time, so each pass of the loop sees its new
            // pair.
            assertEquals(c[2], dart.invoke("factory_pad/device_info", "getDeviceModel", null).value());
        }
    }

    @Test
    public void installApkChecksFileAndPermissionThenOpensInstaller() throws Exception {
        String channel = "factory_pad/apk_installer";
        File apk = new File(activity.getCacheDir(), "update.apk");
        // No file has been written yet, so the handler stops at the existence check and never
        // reaches the install permission.
        assertEquals("APK_NOT_FOUND", dart.invoke(channel, "installApk", args("path", apk.getPath())).errorCode());
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        ShadowActivity shadow = shadowOf(activity);

        // The file now exists, but the package may not yet request installs. The handler replies
        // INSTALL_PERMISSION and also starts the unknown-sources settings screen for this package.
        assertEquals("INSTALL_PERMISSION", dart.invoke(channel, "installApk", args("path", apk.getPath())).errorCode());
        // getNextStartedActivity takes the oldest started intent, so the settings intent is read
        // before the installer's.
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // Once installs may be requested, the same call succeeds with null and starts the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertNull(dart.invoke(channel, "installApk", args("path", apk.getPath())).value());
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI from this package's file provider with a read
        // grant, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void vibratePlaysEachKindAndSucceedsWithoutVibrator() {
        // The shadow of the default vibrator records the last pattern played, so each pass reads
        // what its own vibrate call set.
        Vibrator vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
            .getDefaultVibrator();
        // Kinds and patterns are matched by index. "other" is not a known kind and still plays the
        // single-pulse pattern at index 4.
        String[] kinds = {"scan", "success", "error", "ready", "other"};
        long[][] patterns = {{0, 55}, {0, 90, 70, 180}, {0, 280, 120, 280}, {0, 70, 80, 70}, {0, 60}};
        for (int i = 0; i < kinds.length; i++) {
            assertNull(dart.invoke("factory_pad/haptics", "vibrate", args("kind", kinds[i])).value());
            assertEquals(kinds[i], java.util.Arrays.toString(patterns[i]),
                java.util.Arrays.toString(shadowOf(vibrator).getPattern()));
            // A repeat index of -1 means the pattern plays once.
            assertEquals(-1, shadowOf(vibrator).getRepeat());
        }
        // With no vibrator reported, the call must still succeed with null. cancel() first clears
        // the state the loop left, so isVibrating() reflects only this last call.
        shadowOf(vibrator).setHasVibrator(false);
        vibrator.cancel();
        assertNull(dart.invoke("factory_pad/haptics", "vibrate", args("kind", "scan")).value());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void openTriesTaobaoThenHttpsFallback() {
        String channel = "factory_pad/app_link";
        // checkActivities(true) makes startActivity fail for intents that nothing resolves. What
        // the package manager knows therefore decides which branch the handler can take.
        shadowOf(activity.getApplication()).checkActivities(true);
        // While nothing resolves, an https app URL gives "failed" and no activity is recorded as
        // started.
        assertEquals("failed", dart.invoke(channel, "open",
            args("appUrl", "https://shop.example/item", "fallbackUrl", "https://shop.example/item")).value());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // While nothing resolves, neither an http fallback nor an https fallback is opened, so
        // both replies are "failed".
        assertEquals("failed", dart.invoke(channel, "open",
            args("appUrl", "taobao://item.taobao.com/1", "fallbackUrl", "http://item.example/1")).value());
        assertEquals("failed", dart.invoke(channel, "open",
            args("appUrl", "taobao://item.taobao.com/1", "fallbackUrl", "https://item.example/1")).value());

        // Once a browser resolves the https URL, the fallback opens and the reply is "system". The
        // started intent carries the fallback URL.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://item.example/1"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, resolveInfo("org.example.browser"));
        assertEquals("system", dart.invoke(channel, "open",
            args("appUrl", "taobao://item.taobao.com/1", "fallbackUrl", "https://item.example/1")).value());
        assertEquals("https://item.example/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // When an activity in that package resolves the custom-scheme URL, the app link wins over
        // the fallback. The started intent is pinned to that package.
        Intent taobao = new Intent(Intent.ACTION_VIEW, Uri.parse("taobao://item.taobao.com/1"))
            .setPackage("com.taobao.taobao");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(taobao, resolveInfo("com.taobao.taobao"));
        assertEquals("taobao", dart.invoke(channel, "open",
            args("appUrl", "taobao://item.taobao.com/1", "fallbackUrl", "https://item.example/1")).value());
        assertEquals("com.taobao.taobao", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Builds the least ResolveInfo the shadow package manager needs to resolve an intent to an
     * activity in packageName.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
