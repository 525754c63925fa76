/*
 * Drives exportDiagnostics on the camera diagnostics channel through the platform's
 * create-document flow. The call opens a save picker; the test answers it through the shadow
 * activity with a content URI whose output stream writes to a temporary file, and the reply
 * arrives once the zip is written. The saved zip is unpacked to check the order of its entries and
 * the redaction of session credentials, values supplied by Dart, and URLs. Other tests cover a
 * cancelled picker, a second export while one is pending, and a report that cannot be written.
 */
package com.zalnevel.factory.factory_pad;

import static com.zalnevel.factory.factory_pad.FakeDart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** exportDiagnostics through the save picker (request code 4371) into a file-backed document. */
@RunWith(RobolectricTestRunner.class)
public class CameraExportTest {
    private static final String CHANNEL = CameraDiagnosticsTest.CHANNEL;

    /**
     * Creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private FakeDart dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new FakeDart(activity);
    }

    private FakeDart.Reply export(String reportJson) {
        // Sends text containing a credential, a URL and a value that only redactionValues names;
        // eventsJsonl holds a blank line between its two records.
        return dart.invoke(CHANNEL, "exportDiagnostics", args(
                "summary", "camera cam9 appKey=key-1234 via http://camera.example/live ok",
                "reportJson", reportJson,
                "eventsJsonl", "{\"kind\":\"flvReady\",\"data\":{\"url\":\"http://localhost:1/x\"}}\n\n{\"note\":\"by operator-42\"}\n",
                "fileName", "camera.zip",
                "redactionValues", List.of("operator-42")));
    }

    private ShadowActivity.IntentForResult picker() {
        // Takes the next activity started for a result, so each call consumes one picker launch.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4371, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("application/zip", started.intent.getType());
        assertEquals("camera.zip", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        return started;
    }

    /** The document the picker created: a content URI whose output goes to the file. */
    private Uri document(File file) throws Exception {
        // The URI only has to match what is registered below; using the file name keeps each
        // document's URI distinct.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        // Makes the content resolver's output stream for this URI write into the temporary file.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        return uri;
    }

    private static Map<String, String> unzip(File file) throws Exception {
        // LinkedHashMap keeps the zip's entry order for the assertion on keys.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void savedDocumentIsARedactedZip() throws Exception {
        // The session's secrets are redacted in the export, with the values Dart adds.
        dart.invoke(CHANNEL, "start", args("diagnosticSessionId", "d", "attemptId", "a", "productId", "prod",
                "deviceName", "cam-export", "xp2pInfo", "info-abcdef", "appKey", "key-1234", "appSecret", "secret-5678"));
        dart.invoke(CHANNEL, "stop", args("reason", "user"));
        FakeDart.Reply reply = export("{\"appSecret\":\"secret-5678\",\"note\":\"seen info-abcdef at rtsp://cam/1\",\"count\":3}");
        ShadowActivity.IntentForResult started = picker();

        File document = folder.newFile("export.zip");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document(document)));
        // The reply comes only after the picker result, with saved set to true.
        assertEquals(Map.of("saved", true), reply.await(5000).map());

        Map<String, String> entries = unzip(document);
        assertEquals(List.of("summary.txt", "report.json", "events.jsonl"), List.copyOf(entries.keySet()));
        String all = String.join("\n", entries.values());
        // No credential, redaction value, URL host or loopback address may appear in any entry.
        for (String secret : new String[]{"key-1234", "secret-5678", "info-abcdef", "operator-42", "camera.example", "localhost"}) {
            assertFalse(secret + " leaked", all.contains(secret));
        }
        // A whole URL becomes "[redacted-url]" and a credential value becomes "[redacted]"; the
        // other words are kept.
        assertEquals("camera cam9 appKey=[redacted] via [redacted-url] ok", entries.get("summary.txt"));
        JSONObject report = new JSONObject(entries.get("report.json"));
        assertEquals("[redacted]", report.getString("appSecret"));
        assertEquals("seen [redacted] at [redacted-url]", report.getString("note"));
        assertEquals(3, report.getInt("count"));
        String[] lines = entries.get("events.jsonl").split("\n");
        // The blank line in the middle of the input is dropped, leaving two records; the url field
        // inside data is expected as "[redacted]" rather than "[redacted-url]".
        assertEquals(2, lines.length);
        assertEquals("[redacted]", new JSONObject(lines[0]).getJSONObject("data").getString("url"));
        assertEquals("by [redacted]", new JSONObject(lines[1]).getString("note"));
    }

    @Test
    public void cancelledPickerRepliesNotSaved() {
        FakeDart.Reply reply = export("{}");
        // A second export while the first is still waiting on the picker fails with
        // EXPORT_PENDING, so only one picker is ever started.
        assertEquals("EXPORT_PENDING", export("{}").errorCode());
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Map.of("saved", false), reply.await(1000).map());
    }

    @Test
    public void unwritableReportFailsAfterThePicker() throws Exception {
        // Text that is not JSON still opens the picker; the failure is reported only after a
        // document is chosen, and the file is left empty.
        FakeDart.Reply reply = export("not json");
        File document = folder.newFile("bad.zip");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK, new Intent().setData(document(document)));
        assertEquals("EXPORT_FAILED", reply.await(5000).errorCode());
        assertTrue("nothing written", document.length() == 0);
        // The flag is cleared: the next export may start.
        export("{}");
        assertEquals(4371, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
