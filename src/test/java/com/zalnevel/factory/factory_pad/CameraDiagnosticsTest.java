/*
 * Exercises the camera diagnostics method channel end to end under Robolectric: each test starts a
 * session with the "start" method, feeds hand-built FLV bytes through a simulated camera, and
 * reads ordered event maps from the events channel. Each event carries source, kind, data, a
 * sequence counted from 1 and the session and attempt ids. Helpers build FLV tags and metadata
 * byte by byte, create the platform view and fire its surface callbacks, and run the main looper
 * until an event of a given source and kind appears. setUp gives every test a fresh activity and a
 * device name no earlier test used. tearDown takes that camera offline and sends a "dispose" stop.
 */
package com.zalnevel.factory.factory_pad;

import static com.zalnevel.factory.factory_pad.FakeDart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.xnet.XP2P;
import com.tencent.xnet.Xp2pCamera;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Camera diagnostics through its channels, with the XP2P and ijkplayer stand-ins beneath. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDiagnosticsTest.DrawableSurfaceView.class)
public class CameraDiagnosticsTest {
    /**
     * Method channel name; the event channel and the platform view factory are named by adding
     * suffixes to it, and CameraExportTest reuses it.
     */
    static final String CHANNEL = "factory_pad/camera_diagnostics";
    static final String EVENTS = CHANNEL + "/events";
    /**
     * Static, so it keeps counting across tests in the same JVM and each setUp gets a new device
     * name: cam1, cam2, and so on.
     */
    private static int devices;

    MainActivity activity;
    FakeDart dart;
    String deviceName;
    Xp2pCamera camera;

    /** Robolectric's SurfaceView has no surface; this one gives a valid one, as a window would. */
    @Implements(SurfaceView.class)
    public static class DrawableSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls return the same recorded
         * callbacks that showView later fires.
         */
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * Keeps the callback recording of Robolectric's fake holder and changes only getSurface.
         */
        static class Holder extends FakeSurfaceHolder {
            /**
             * Created once per holder, so every getSurface call returns the same Surface object.
             */
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }

    @Before
    public void setUp() {
        // setup() moves the activity through its lifecycle to resumed before FakeDart attaches to
        // it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new FakeDart(activity);
        // Pre-increment, so the first test uses cam1.
        deviceName = "cam" + (++devices);
        // Registered under product "prod", the productId that the start helper sends.
        camera = Xp2pCamera.bringOnline("prod", deviceName);
    }

    @After
    public void tearDown() {
        camera.goOffline();
        // Every test ends with a "dispose" stop, including a test that already stopped its
        // session.
        dart.invoke(CHANNEL, "stop", args("reason", "dispose"));
    }

    // ---- helpers ----

    FakeDart.Reply start(String device, String xp2pInfo) {
        // The session and attempt ids are fixed as diag-1 and attempt-1, and the first test
        // asserts them on every event; the appKey and appSecret are the values CameraExportTest
        // expects to be redacted.
        return dart.invoke(CHANNEL, "start", args("diagnosticSessionId", "diag-1", "attemptId", "attempt-1",
                "productId", "prod", "deviceName", device, "xp2pInfo", xp2pInfo, "appKey", "key-1234", "appSecret", "secret-5678"));
    }

    /** Creates the platform view as the engine would and reports its surface as created. */
    SurfaceView showView() {
        // Asks the engine's platform views controller for the factory registered under CHANNEL +
        // "/view" and creates view id 1 with no creation arguments.
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController()
                .getFactory(CHANNEL + "/view").create(activity, 1, null);
        SurfaceView surfaceView = (SurfaceView) view.getView();
        SurfaceHolder holder = surfaceView.getHolder();
        // Iterates over a copy, so callbacks added or removed while handling surfaceCreated do not
        // disturb the loop; only surfaceCreated is fired, never surfaceChanged.
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return surfaceView;
    }

    static Map<String, Object> find(FakeDart.Events events, String source, String kind) {
        return find(events, 0, source, kind);
    }

    /** The first event of that source and kind at or after index from. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> find(FakeDart.Events events, int from, String source, String kind) {
        // Math.min clamps a mark past the end to an empty range: with 8 events and from = 10, the
        // loop runs over subList(8, 8).
        List<Object> list = events.snapshot();
        for (Object e : list.subList(Math.min(from, list.size()), list.size())) {
            Map<String, Object> event = (Map<String, Object>) e;
            // Calling equals on the expected strings means events that lack a source or kind key
            // are skipped instead of throwing.
            if (source.equals(event.get("source")) && kind.equals(event.get("kind"))) {
                return event;
            }
        }
        return null;
    }

    static Map<String, Object> await(FakeDart.Events events, String source, String kind) {
        return await(events, 0, source, kind);
    }

    static Map<String, Object> await(FakeDart.Events events, int from, String source, String kind) {
        // The condition searches from the same index as the final lookup, and the assertion
        // message prints every event received so far when the wait runs out.
        FakeDart.idleUntil(() -> find(events, from, source, kind) != null, 5000);
        Map<String, Object> event = find(events, from, source, kind);
        assertTrue(source + "/" + kind + " expected in " + events, event != null);
        return event;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> event) {
        return (Map<String, Object>) event.get("data");
    }

    static List<String> kinds(FakeDart.Events events) {
        List<String> kinds = new ArrayList<>();
        for (Object e : events.snapshot()) {
            // Produces "source/kind" strings such as "player/firstFrame", the form the ordering
            // checks compare against.
            kinds.add(((Map<?, ?>) e).get("source") + "/" + ((Map<?, ?>) e).get("kind"));
        }
        return kinds;
    }

    static void advance(long ms) {
        // Runs the paused main looper forward in simulated time and executes every delayed task
        // that falls due, so timeouts and the once-per-second stats fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static byte[] flv(byte[]... tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed 13-byte file header comes first, followed by the tags in the order given.
        out.writeBytes(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        for (byte[] tag : tags) {
            out.writeBytes(tag);
        }
        return out.toByteArray();
    }

    static byte[] tag(int type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = body.length;
        // An 11-byte tag header: the type byte, the body length in three big-endian bytes, then
        // seven zero bytes; the length must fit in 24 bits. For video()'s 7-byte body the length
        // bytes are 0, 0, 7.
        out.writeBytes(new byte[]{(byte) type, (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0, 0, 0, 0, 0});
        out.writeBytes(body);
        // The trailer holds the tag's full size in four big-endian bytes; for video() that is 7 +
        // 11 = 18, so the tag is 22 bytes long.
        int total = n + 11;
        out.writeBytes(new byte[]{(byte) (total >> 24), (byte) (total >> 16), (byte) (total >> 8), (byte) total});
        return out.toByteArray();
    }

    /** onMetaData with width, height and the video and audio data rates (kbit/s). */
    static byte[] metadata(int width, int height, int videoKbps, int audioKbps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        amfName(out, "onMetaData");
        // Byte 8 followed by a 4-byte big-endian count of 4, which matches the four name/value
        // pairs written below.
        out.writeBytes(new byte[]{8, 0, 0, 0, 4});
        String[] names = {"width", "height", "videodatarate", "audiodatarate"};
        int[] values = {width, height, videoKbps, audioKbps};
        for (int i = 0; i < 4; i++) {
            amfName(out, names[i]);
            out.write(0);
            // Each number is written as its 8-byte IEEE double, high byte first; for a width of
            // 640 the bytes are 40 84 00 00 00 00 00 00.
            long bits = Double.doubleToLongBits(values[i]);
            for (int b = 7; b >= 0; b--) {
                out.write((int) (bits >> (8 * b)));
            }
        }
        // The closing three bytes come after the last pair, and the whole body goes into a tag of
        // type 18.
        out.writeBytes(new byte[]{0, 0, 9});
        return tag(18, out.toByteArray());
    }

    private static void amfName(ByteArrayOutputStream out, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // A 2-byte big-endian UTF-8 length comes before the name; "width" is written as 0, 5
        // followed by its five bytes.
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    static byte[] video() {
        // Fixed bodies in tags of types 9 and 8; the stats test expects the player to report their
        // codecs as "h264" and "aac".
        return tag(9, new byte[]{0x17, 1, 0, 0, 0, 0x65, 0x11});
    }

    static byte[] audio() {
        return tag(8, new byte[]{(byte) 0xAF, 1, 0x21});
    }

    /** Starts a session whose camera streams 640x360 H.264 with AAC, with the view shown. */
    FakeDart.Events play() {
        // The view is shown and the listener attached before start, and the camera already has its
        // stream, so the session can play as soon as it connects.
        showView();
        FakeDart.Events events = dart.listen(EVENTS, null);
        camera.send(flv(metadata(640, 360, 500, 32), video(), audio()));
        // A null value means start replied with success within 2000; the helper returns only once
        // firstFrame has arrived.
        assertEquals(null, start(deviceName, "info-abcdef").await(2000).value());
        await(events, "player", "firstFrame");
        return events;
    }

    // ---- jobs ----

    @Test
    public void startReportsProgressHeldUntilListenedThenLive() {
        // The stats check near the end expects this value back as sdkLinkModeCode.
        camera.linkMode = 1;
        showView();
        camera.send(flv(metadata(640, 360, 500, 32), video(), audio()));
        assertEquals(null, start(deviceName, "info-abcdef").await(2000).value());
        // Waits for phase "playing" before listening, so every event up to this point was produced
        // with no listener; attaching the listener must then deliver that held backlog.
        FakeDart.idleUntil(() -> "playing".equals(dart.invoke(CHANNEL, "getSnapshot", null).map().get("phase")), 5000);

        FakeDart.Events events = dart.listen(EVENTS, null);
        List<String> held = kinds(events);
        String[] order = {"sdk/ready", "sdk/flvReady", "player/preparing", "player/prepared", "player/videoDecoded", "player/videoSize", "player/firstFrame"};
        int last = -1;
        for (String kind : order) {
            // indexOf finds the first occurrence of each kind, so later repeats do not affect the
            // ordering check.
            assertTrue(kind + " after the previous step in " + held, held.indexOf(kind) > last);
            last = held.indexOf(kind);
        }
        for (int i = 0; i < held.size(); i++) {
            Map<?, ?> event = (Map<?, ?>) events.snapshot().get(i);
            // Sequence numbers must run 1, 2, 3 and so on without gaps across the backlog.
            assertEquals((long) (i + 1), event.get("sequence"));
            assertEquals("diag-1", event.get("diagnosticSessionId"));
            assertEquals("attempt-1", event.get("attemptId"));
        }
        assertEquals(Map.of("width", 640, "height", 360), data(find(events, "player", "videoSize")));

        // The camera sends nothing for a while: a stall, counted with its duration.
        Map<String, Object> stall = data(await(events, "player", "bufferingStart"));
        assertEquals(true, stall.get("buffering"));
        assertEquals(1, stall.get("stallCount"));
        // The video tag is sent only after 400 ms of simulated time, so stallDurationMs must be
        // exactly 400. The stall comes after firstFrame, and the test expects it not to be counted
        // as startup buffering.
        advance(400);
        camera.send(video());
        Map<String, Object> resumed = data(await(events, "player", "bufferingEnd"));
        assertEquals(false, resumed.get("buffering"));
        assertEquals(400L, resumed.get("stallDurationMs"));
        assertEquals(0, resumed.get("startupBufferingCount"));

        // Stats each second, with the player's and the service's readings.
        int mark = events.snapshot().size();
        advance(1000);
        Map<String, Object> stats = data(await(events, mark, "player", "stats"));
        assertEquals(640.0, stats.get("width"));
        // Comes from the metadata rates: (500 + 32) kbit/s × 1000 = 532000 bit/s.
        assertEquals(532000.0, stats.get("bitrate"));
        assertEquals(1, stats.get("sdkLinkModeCode"));
        assertEquals("h264", stats.get("videoCodec"));
        assertEquals("aac", stats.get("audioCodec"));
        assertEquals("MediaCodec", stats.get("videoDecoderName"));
        // Only a positive byte count is required here.
        assertTrue((Double) stats.get("receivedBytes") > 0);
    }

    @Test
    public void streamEndCompletesAndStops() {
        play();
        // Events are held again while nobody listens.
        dart.executor.cancel(EVENTS, null);
        camera.endStream();
        // The condition never holds, so the looper runs for the full 500 as a fixed wait.
        FakeDart.idleUntil(() -> false, 500);
        FakeDart.Events events = dart.listen(EVENTS, null);
        await(events, "player", "completion");
        assertEquals(Map.of("reason", "completed"), data(await(events, "sdk", "stopped")));
        // Polled because the XP2P service may still be running when the stopped event arrives.
        FakeDart.idleUntil(() -> !XP2P.isRunning("prod/" + deviceName), 2000);
        assertFalse("XP2P service stopped", XP2P.isRunning("prod/" + deviceName));
    }

    @Test
    public void stopReturnsSnapshotAndDropsLaterEvents() {
        FakeDart.Events events = play();
        Map<String, Object> during = dart.invoke(CHANNEL, "getSnapshot", null).map();
        assertEquals("playing", during.get("phase"));
        assertEquals(true, during.get("firstFrame"));

        // A reason outside the accepted set ("bored") is rejected with INVALID_ARGUMENT and does
        // not stop the session.
        assertEquals("INVALID_ARGUMENT", dart.invoke(CHANNEL, "stop", args("reason", "bored")).errorCode());
        Map<String, Object> snapshot = dart.invoke(CHANNEL, "stop", args("reason", "user")).map();
        assertEquals("stopped", snapshot.get("phase"));
        assertEquals("diag-1", snapshot.get("diagnosticSessionId"));
        List<String> kinds = kinds(events);
        // The last two events must be finalStats followed by stopped.
        assertEquals(List.of("player/finalStats", "sdk/stopped"), kinds.subList(kinds.size() - 2, kinds.size()));
        // The snapshot's sequence equals the number of events, which is the last event's sequence.
        assertEquals((long) kinds.size(), snapshot.get("sequence"));
        assertEquals(Map.of("reason", "user"), data(find(events, "sdk", "stopped")));
        // After the stop, getSnapshot must return the same map that stop replied with.
        assertEquals(snapshot, dart.invoke(CHANNEL, "getSnapshot", null).map());

        // The old session's camera and player go on reporting: nothing reaches Dart.
        int count = events.snapshot().size();
        // A status code and a video frame from the stopped session's camera; the event count must
        // not change.
        camera.report(1005);
        camera.send(video());
        FakeDart.idleUntil(() -> false, 500);
        assertEquals(count, events.snapshot().size());
        assertFalse(XP2P.isRunning("prod/" + deviceName));
    }

    @Test
    public void terminalStopCancelsPendingExportOthersKeepIt() {
        play();
        // This reply stays open, because the save picker it starts never receives a result in this
        // test.
        FakeDart.Reply export = dart.invoke(CHANNEL, "exportDiagnostics", args("summary", "s", "reportJson", "{}", "eventsJsonl", "", "fileName", "a.zip"));
        dart.invoke(CHANNEL, "stop", args("reason", "user"));
        // A null kind means no reply has arrived yet.
        assertNull("a non-terminal stop keeps the export", export.kind);
        // A "logout" stop ends the pending export with EXPORT_CANCELLED, unlike the "user" stop
        // above.
        dart.invoke(CHANNEL, "stop", args("reason", "logout"));
        assertEquals("EXPORT_CANCELLED", export.await(1000).errorCode());
    }

    @Test
    public void sdkFailuresAreReportedAndStopTheSession() {
        FakeDart.Events events = dart.listen(EVENTS, null);
        // Three failing starts follow, with captured events cleared between them: one fails at
        // init, one names a device never brought online, and one whose camera reports a sequence
        // of connect codes.
        start(deviceName, "").await(1000);
        Map<String, Object> init = data(await(events, "sdk", "error"));
        assertEquals("init", init.get("stage"));
        assertEquals("SDK_INIT_FAILED", init.get("code"));
        assertEquals(Map.of("reason", "error"), data(await(events, "sdk", "stopped")));

        events.events.clear();
        start("nobody", "info-abcdef").await(1000);
        Map<String, Object> unreachable = data(await(events, "sdk", "error"));
        assertEquals("connect", unreachable.get("stage"));
        assertEquals(XP2P.ERR_UNREACHABLE, unreachable.get("code"));

        events.events.clear();
        camera.connectEvents.clear();
        // Replaces the camera's connect codes with 1000 then 1005: the test expects 1000 to be
        // forwarded as an sdkEvent and 1005 to end the session as a connection error.
        camera.connectEvents.addAll(List.of(1000, 1005));
        start(deviceName, "info-abcdef").await(1000);
        Map<String, Object> refused = data(await(events, "sdk", "error"));
        assertEquals(Map.of("code", 1000), data(find(events, "sdk", "sdkEvent")));
        assertEquals("connection", refused.get("stage"));
        assertEquals(1005, refused.get("code"));
    }

    @Test
    public void disconnectAfterPlayingStopsWithConnectionError() {
        FakeDart.Events events = play();
        // This code arrives after playback has started and must still stop the session with reason
        // "error".
        camera.report(1003);
        Map<String, Object> error = data(await(events, "sdk", "error"));
        assertEquals("connection", error.get("stage"));
        assertEquals(1003, error.get("code"));
        assertEquals(Map.of("reason", "error"), data(await(events, "sdk", "stopped")));
    }

    @Test
    public void localStreamUrlMustBeLoopbackHttpAndParse() {
        FakeDart.Events events = dart.listen(EVENTS, null);
        // These device names contain '#' and a space; the test expects them to fail with
        // INVALID_LOCAL_STREAM and FLV_UNAVAILABLE respectively.
        Xp2pCamera.bringOnline("prod", "cam#1");
        start("cam#1", "info-abcdef").await(1000);
        assertEquals("INVALID_LOCAL_STREAM", data(await(events, "sdk", "error")).get("code"));

        events.events.clear();
        Xp2pCamera.bringOnline("prod", "cam 1");
        start("cam 1", "info-abcdef").await(1000);
        Map<String, Object> error = data(await(events, "sdk", "error"));
        assertEquals("flv", error.get("stage"));
        assertEquals("FLV_UNAVAILABLE", error.get("code"));
    }

    @Test
    public void timeoutsWithoutReadyOrFirstFrame() {
        FakeDart.Events events = dart.listen(EVENTS, null);
        // With no connect codes, the session never becomes ready, and after 20_000 ms of simulated
        // time it fails at stage "ready".
        camera.connectEvents.clear();
        start(deviceName, "info-abcdef").await(1000);
        advance(20_000);
        Map<String, Object> error = data(await(events, "sdk", "error"));
        assertEquals("ready", error.get("stage"));
        assertEquals("TIMEOUT", error.get("code"));

        events.events.clear();
        camera.connectEvents.add(1004);
        showView();
        // The stream holds metadata only, so the player can be prepared but never gets a first
        // frame.
        camera.send(flv(metadata(640, 360, 500, 32)));
        start(deviceName, "info-abcdef").await(1000);
        await(events, "player", "prepared");
        // No error at 19 s after prepared and an error by 20 s places the first-frame deadline in
        // between.
        advance(19_000);
        assertNull(find(events, "player", "error"));
        advance(1_000);
        Map<String, Object> late = data(await(events, "player", "error"));
        assertEquals("first_frame", late.get("stage"));
        assertEquals("TIMEOUT", late.get("code"));
    }

    @Test
    public void unreadableStreamIsAPlayerError() {
        showView();
        FakeDart.Events events = dart.listen(EVENTS, null);
        // Bytes that are not FLV must surface as a player error with the code and extra asserted
        // below.
        camera.send("<html>not a stream</html>".getBytes(StandardCharsets.UTF_8));
        start(deviceName, "info-abcdef").await(1000);
        Map<String, Object> error = data(await(events, "player", "error"));
        assertEquals("playback", error.get("stage"));
        assertEquals(1, error.get("code"));
        assertEquals(-1007, error.get("extra"));
    }

    @Test
    public void screenOffOrHomeKeyStopsInBackground() {
        FakeDart.Events events = play();
        // A close-system-dialogs broadcast with reason "assist" must not stop the session; the one
        // with "homekey" below must stop it.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "assist"));
        FakeDart.idleUntil(() -> false, 200);
        assertNull(find(events, "sdk", "stopped"));
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(Map.of("reason", "background"), data(await(events, "sdk", "stopped")));
        FakeDart.idleUntil(() -> !XP2P.isRunning("prod/" + deviceName), 2000);

        // The second session needs a fresh stream from the camera, so it is given one before
        // start.
        camera.send(flv(metadata(640, 360, 500, 32), video()));
        events.events.clear();
        start(deviceName, "info-abcdef").await(1000);
        await(events, "player", "firstFrame");
        // Turning the screen off must also stop the session with reason "background".
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(Map.of("reason", "background"), data(await(events, "sdk", "stopped")));
    }

    @Test
    public void playerWaitsForTheViewAndDrawsOnItsSurface() {
        FakeDart.Events events = dart.listen(EVENTS, null);
        // The metadata declares 320x240 and an audio rate of 0; no audio tag is sent.
        camera.send(flv(metadata(320, 240, 100, 0), video()));
        start(deviceName, "info-abcdef").await(1000);
        await(events, "sdk", "flvReady");
        // Waits 200 to show that, without a view, the session reaches flvReady but the player
        // never starts preparing.
        FakeDart.idleUntil(() -> false, 200);
        assertNull("no player without a surface", find(events, "player", "preparing"));

        showView();
        await(events, "player", "firstFrame");
        assertEquals(Map.of("width", 320, "height", 240), data(find(events, "player", "videoSize")));
    }
}
