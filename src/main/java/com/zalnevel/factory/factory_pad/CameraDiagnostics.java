/*
 * Collects playback diagnostics for an IjkMediaPlayer camera stream and reports them to Flutter
 * over the camera_diagnostics method and event channels. The constructor wires the channels, a
 * broadcast receiver and a platform view factory; preparePlayer then builds the player on the
 * SurfaceView's surface for the current PlaybackSession2. Every event passes through emit, which
 * drops anything from a session that isCurrent rejects and either sends it to the sink or holds it
 * in eventBuffer. collectStats merges the session's stored stats, the StallTracker snapshot and
 * live player readings, and stop takes the final sample, emits the last events, advances
 * sessionSequence so stale callbacks are ignored, and releases the player on workerExecutor.
 */
package com.zalnevel.factory.factory_pad;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;

import camera.control.PlayerReleaser;
import camera.control.PreparedListener;

import plugin.dispatch.ChannelDispatcher;
import plugin.dispatch.ChannelHandler;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;

public final class CameraDiagnostics {
    /**
     * Cap on events held in eventBuffer while no sink is attached; emit drops the oldest entry
     * once the buffer reaches it.
     */
    private static final int MAX_PENDING_EVENTS = 256;

    /**
     * Stop reasons for which stop also clears redactionSecrets and cancels any pending exportTask;
     * other reasons, such as the "error" used by reportError, end the session but leave both
     * untouched.
     */
    public static final Set<String> terminalEvents = SetsKt.setOf(new String[]{
            "pageClosed",
            "logout",
            "authorizationLost",
            "authorizationExpired",
            "authorization_revoked",
            "deviceChanged",
            "new_scan",
            "replaced",
            "dispose",
            "listener_detached",
            "view_disposed"
    });
    public static final Set<String> stopReasons = SetsKt.plus(
            terminalEvents,
            SetsKt.setOf(new String[]{
                    "user",
                    "userStopped",
                    "background",
                    "timeout",
                    "heartbeatFailed",
                    "startError",
                    "nativeError",
                    "routeCovered",
                    "scannerOpened",
                    "appBackgrounded",
                    "eventChannelError"
            })
    );

    /**
     * Maps each statistic key to its unit label. collectStats uses the key set to make every
     * listed statistic present, as null when unknown, and both collectStats and buildSnapshot
     * attach the whole table under "units".
     */
    public static final Object unitInfo = MapsKt.mapOf(new Pair[]{
            new Pair("width", "px"),
            new Pair("height", "px"),
            new Pair("decodeFps", "frames/s"),
            new Pair("outputFps", "frames/s"),
            new Pair("bitrate", "bits/s"),
            new Pair("tcpBytesPerSecond", "bytes/s"),
            new Pair("receivedBytes", "bytes"),
            new Pair("videoCachedMs", "ms"),
            new Pair("audioCachedMs", "ms"),
            new Pair("videoCachedBytes", "bytes"),
            new Pair("videoCachedPackets", "packets"),
            new Pair("videoDecoder", "sdk_enum"),
            new Pair("sdkLinkModeCode", "sdk_enum"),
            new Pair("sdkStreamBufferSize", "sdk_raw_unit_unverified"),
            new Pair("rttMs", "ms"),
            new Pair("lossRate", "ratio"),
            new Pair("jitterMs", "ms"),
            new Pair("stallCount", "count"),
            new Pair("stallDurationMs", "ms"),
            new Pair("startupBufferingCount", "count"),
            new Pair("startupBufferingDurationMs", "ms"),
            new Pair("videoCodec", "codec_name"),
            new Pair("audioCodec", "codec_name"),
            new Pair("videoDecoderName", "decoder_name"),
            new Pair("videoDecoderImpl", "decoder_implementation"),
            new Pair("audioDecoderName", "decoder_name"),
            new Pair("audioDecoderImpl", "decoder_implementation")
    });

    public final Activity activity;
    /**
     * Main-looper handler; stop removes a session's pending and recovery callbacks from it, so
     * those only take effect if they were posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread that runs the StatsTask after preparation and the PlayerReleaser
     * after stop, one at a time in submission order, off the caller's thread.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService playerExecutor = Executors.newSingleThreadExecutor();
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    /**
     * Holds emitted events while sink is null, bounded by MAX_PENDING_EVENTS.
     */
    public final ArrayDeque eventBuffer = new ArrayDeque();
    /**
     * Cleared whenever stop runs with a terminal reason.
     */
    public final LinkedHashSet redactionSecrets = new LinkedHashSet<>();

    public SurfaceView surfaceView;
    public PlaybackSession2 session;
    public IjkMediaPlayer player;
    public ExportResult exportTask;
    public EventChannel.EventSink sink;
    /**
     * Result of buildSnapshot for the most recently stopped session; replaced on every stop.
     */
    public Object lastSnapshot = MapsKt.emptyMap();
    /**
     * Incremented by stop; isCurrent accepts a session only while its startTime equals this value,
     * so callbacks holding an earlier session are ignored after stop.
     */
    public long sessionSequence;
    public boolean disposed;
    public boolean exporting;

    /**
     * Registered in the constructor for SCREEN_OFF and CLOSE_SYSTEM_DIALOGS broadcasts.
     */
    public final DeviceEventReceiver screenReceiver = new DeviceEventReceiver(1, this);

    /**
     * Wires both channels to dispatcher objects bound to this instance, registers screenReceiver,
     * and adds a SessionHolder as the view factory. Because the factory map is checked first, a
     * second instance on the same engine leaves the first factory in place and its own
     * SessionHolder is discarded.
     */
    public CameraDiagnostics(MainActivity activity, FlutterEngine flutterEngine) {
        this.activity = activity;

        DartExecutor engineContext = flutterEngine.getDartExecutor();
        this.methodChannel = new MethodChannel(engineContext.getBinaryMessenger(), "factory_pad/camera_diagnostics");
        this.eventChannel = new EventChannel(engineContext.getBinaryMessenger(), "factory_pad/camera_diagnostics/events");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Level 33 and above take a separate registration path; below it registerReceiver gets a
        // broadcast permission string and a null handler, so onReceive runs on the main thread.
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerReceiverCompat(activity, screenReceiver, intentFilter);
        } else if (Build.VERSION.SDK_INT >= 26) {
            activity.registerReceiver(screenReceiver, intentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        } else {
            activity.registerReceiver(screenReceiver, intentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        methodChannel.setMethodCallHandler(new ChannelDispatcher(10, this));
        eventChannel.setStreamHandler(new ChannelHandler(28, this));

        PlatformViewRegistry registry = flutterEngine.getPlatformViewsController().getRegistry();
        SessionHolder sessionHolder = new SessionHolder(this);
        // The view factory is registered only once per view type.
        if (!registry.registerViewFactory("factory_pad/camera_diagnostics/view", sessionHolder)) {
            return;
        }
    }

    /**
     * Returns a redacted copy of a JSON tree, recursing into objects and arrays and only reading
     * the input. Keys are rewritten by LogRedactor.redact, but the sensitivity test uses the
     * original key; a matching key gets "[redacted]" without descending into its value. Strings go
     * through LogRedactor.redact, and numbers, booleans and other values return unchanged, so [
     * "x", 3 ] becomes a new array of the redacted "x" and 3. If two keys redact to the same name,
     * the later put overwrites the earlier. JSONException from get or put propagates.
     */
    public static final Object redact(Object value, List<String> secrets) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject target = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String redactedKeyName = LogRedactor.redact(key, secrets);
                Regex sensitiveKeys = LogRedactor.sensitiveKeys;
                Object redactedObject;
                if (sensitiveKeys.toPattern().matcher(key).find()) {
                    redactedObject = "[redacted]";
                } else {
                    redactedObject = redact(source.get(key), secrets);
                }
                target.put(redactedKeyName, redactedObject);
            }
            return target;
        }

        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray target = new JSONArray();
            int length = source.length();
            for (int i = 0; i < length; i++) {
                target.put(redact(source.get(i), secrets));
            }
            return target;
        }

        return (value instanceof String) ? LogRedactor.redact((String) value, secrets) : value;
    }

    /**
     * Keeps a name only if the whole string is 1 to 128 characters of letters, digits, underscore,
     * dot, plus, parentheses, space or hyphen; anything else, including null, yields null. For
     * example "h264" is returned as is, while "hevc/main" or a 200-character name gives null. The
     * pattern is compiled anew on each call.
     */
    public static final String sanitizeIdentifier(String input) {
        if (input != null) {
            Pattern compiledPattern = Pattern.compile("[A-Za-z0-9_.+() -]{1,128}");
            Matcher matcher = compiledPattern.matcher(input);
            if (matcher.matches()) {
                return input;
            }
        }

        return null;
    }

    /**
     * Builds the summary kept in lastSnapshot. Unlike emit it reads session.bufferedMs without
     * incrementing it, so sequence equals the number of the last emitted event. elapsedMs is
     * measured from session.openedAt on the elapsedRealtime clock, and stats is made from the
     * stored session.surface map, a fresh StallTracker snapshot and the units table.
     */
    public static Map buildSnapshot(PlaybackSession2 session) {
        Pair[] pairs = {
                new Pair("diagnosticSessionId", session.diagnosticSessionId),
                new Pair("attemptId", session.attemptId),
                new Pair("sequence", session.bufferedMs),
                new Pair("elapsedMs", Long.valueOf(SystemClock.elapsedRealtime() - session.openedAt)),
                new Pair("phase", session.state),
                new Pair("firstFrame", session.started),
                new Pair("stats", MapsKt.plus(MapsKt.plus((Map) session.surface, session.stats.snapshot()), MapsKt.mapOf(new Pair("units", unitInfo))))
        };
        return MapsKt.mapOf(pairs);
    }

    /**
     * Publishes one event, silently dropping it unless session is still current. Each accepted
     * event pre-increments session.bufferedMs, so a session's sequences run 1, 2, 3 without gaps
     * or repeats, whether the event goes to the sink or to the buffer. The timestamp is wall-clock
     * UTC with milliseconds, while elapsedMs is monotonic from session.openedAt.
     */
    public final void emit(PlaybackSession2 session, String source, String phase, Map data) {
        if (isCurrent(session)) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = format.format(new Date());
            Pair[] pairs = {
                    new Pair("diagnosticSessionId", session.diagnosticSessionId),
                    new Pair("attemptId", session.attemptId),
                    new Pair("sequence", Long.valueOf(session.bufferedMs += 1L)),
                    new Pair("elapsedMs", Long.valueOf(SystemClock.elapsedRealtime() - session.openedAt)),
                    new Pair("timestamp", timestamp),
                    new Pair("source", source),
                    new Pair("kind", phase),
                    new Pair("data", data)
            };
            Map eventData = MapsKt.mapOf(pairs);

            EventChannel.EventSink eventSink = this.sink;
            if (eventSink != null) {
                eventSink.success(eventData);
                return;
            }

            // Without a listener, events are kept in a bounded buffer.
            ArrayDeque buffer = this.eventBuffer;
            // When buffer.size() has reached MAX_PENDING_EVENTS the first entry is removed before
            // appending, so the oldest events are lost rather than the newest.
            if (buffer.size() >= MAX_PENDING_EVENTS) {
                buffer.removeFirst();
            }
            buffer.addLast(eventData);
        }
    }

    /**
     * Builds a fresh statistics map and leaves session.surface itself unchanged. It starts from a
     * copy of session.surface, adds every missing unitInfo key as null, lets the StallTracker
     * snapshot overwrite matching keys and attaches units. Without a player the result stops
     * there; otherwise live player readings and stream metadata overwrite their keys.
     */
    public final LinkedHashMap collectStats(PlaybackSession2 session) {
        Map baseStats = (Map) session.surface;
        LinkedHashMap advanced = new LinkedHashMap(baseStats);
        for (String key : (Set<String>) ((Map) unitInfo).keySet()) {
            if (!advanced.containsKey(key)) {
                advanced.put(key, null);
            }
        }

        Map nativeStats = session.stats.snapshot();
        advanced.putAll(nativeStats);
        advanced.put("units", unitInfo);

        IjkMediaPlayer player = this.player;
        if (player == null) {
            return advanced;
        }

        // Non-finite or negative readings are reported as null.
        Double width;
        try {
            // Integer readings widen to double, so a width of 1920 is reported as 1920.0. NaN
            // fails both comparisons, since any comparison with NaN is false, while -1 passes the
            // first test and fails the second; each reading sits in its own try so one failure
            // leaves the others intact.
            double nativeWidth = player.getVideoWidth();
            width = nativeWidth;
            if (!(Math.abs(width) <= Double.MAX_VALUE) || !(width >= 0.0)) {
                width = null;
            }
        } catch (Throwable t) {
            width = null;
        }
        advanced.put("width", width);

        Double height;
        try {
            double nativeHeight = player.getVideoHeight();
            height = nativeHeight;
            if (!(Math.abs(height) <= Double.MAX_VALUE) || !(height >= 0.0)) {
                height = null;
            }
        } catch (Throwable t) {
            height = null;
        }
        advanced.put("height", height);

        Double decodeFps;
        try {
            double nativeDecodeFps = player.getVideoDecodeFramesPerSecond();
            decodeFps = nativeDecodeFps;
            if (!(Math.abs(decodeFps) <= Double.MAX_VALUE) || !(decodeFps >= 0.0)) {
                decodeFps = null;
            }
        } catch (Throwable t) {
            decodeFps = null;
        }
        advanced.put("decodeFps", decodeFps);

        Double outputFps;
        try {
            double nativeOutputFps = player.getVideoOutputFramesPerSecond();
            outputFps = nativeOutputFps;
            if (!(Math.abs(outputFps) <= Double.MAX_VALUE) || !(outputFps >= 0.0)) {
                outputFps = null;
            }
        } catch (Throwable t) {
            outputFps = null;
        }
        advanced.put("outputFps", outputFps);

        Double bitRate;
        try {
            double nativeBitRate = player.getBitRate();
            bitRate = nativeBitRate;
            if (!(Math.abs(bitRate) <= Double.MAX_VALUE) || !(bitRate >= 0.0)) {
                bitRate = null;
            }
        } catch (Throwable t) {
            bitRate = null;
        }
        advanced.put("bitrate", bitRate);

        Double tcpSpeed;
        try {
            double nativeTcpSpeed = player.getTcpSpeed();
            tcpSpeed = nativeTcpSpeed;
            if (!(Math.abs(tcpSpeed) <= Double.MAX_VALUE) || !(tcpSpeed >= 0.0)) {
                tcpSpeed = null;
            }
        } catch (Throwable t) {
            tcpSpeed = null;
        }
        advanced.put("tcpBytesPerSecond", tcpSpeed);

        Double byteCount;
        try {
            // Reported under receivedBytes, matching its bytes unit in unitInfo.
            double nativeByteCount = player.getTrafficStatisticByteCount();
            byteCount = nativeByteCount;
            if (!(Math.abs(byteCount) <= Double.MAX_VALUE) || !(byteCount >= 0.0)) {
                byteCount = null;
            }
        } catch (Throwable t) {
            byteCount = null;
        }
        advanced.put("receivedBytes", byteCount);

        Double videoCachedDuration;
        try {
            double nativeVideoCachedDuration = player.getVideoCachedDuration();
            videoCachedDuration = nativeVideoCachedDuration;
            if (!(Math.abs(videoCachedDuration) <= Double.MAX_VALUE) || !(videoCachedDuration >= 0.0)) {
                videoCachedDuration = null;
            }
        } catch (Throwable t) {
            videoCachedDuration = null;
        }
        advanced.put("videoCachedMs", videoCachedDuration);

        Double audioCachedDuration;
        try {
            double nativeAudioCachedDuration = player.getAudioCachedDuration();
            audioCachedDuration = nativeAudioCachedDuration;
            if (!(Math.abs(audioCachedDuration) <= Double.MAX_VALUE) || !(audioCachedDuration >= 0.0)) {
                audioCachedDuration = null;
            }
        } catch (Throwable t) {
            audioCachedDuration = null;
        }
        advanced.put("audioCachedMs", audioCachedDuration);

        Double videoCachedBytes;
        try {
            double nativeVideoCachedBytes = player.getVideoCachedBytes();
            videoCachedBytes = nativeVideoCachedBytes;
            if (!(Math.abs(videoCachedBytes) <= Double.MAX_VALUE) || !(videoCachedBytes >= 0.0)) {
                videoCachedBytes = null;
            }
        } catch (Throwable t) {
            videoCachedBytes = null;
        }
        advanced.put("videoCachedBytes", videoCachedBytes);

        Double videoCachedPackets;
        try {
            double nativeVideoCachedPackets = player.getVideoCachedPackets();
            videoCachedPackets = nativeVideoCachedPackets;
            if (!(Math.abs(videoCachedPackets) <= Double.MAX_VALUE) || !(videoCachedPackets >= 0.0)) {
                videoCachedPackets = null;
            }
        } catch (Throwable t) {
            videoCachedPackets = null;
        }
        advanced.put("videoCachedPackets", videoCachedPackets);

        Double videoDecoder;
        try {
            // videoDecoder carries its sdk_enum unit but is still reported as a double like the
            // other readings.
            double nativeVideoDecoder = player.getVideoDecoder();
            videoDecoder = nativeVideoDecoder;
            if (!(Math.abs(videoDecoder) <= Double.MAX_VALUE) || !(videoDecoder >= 0.0)) {
                videoDecoder = null;
            }
        } catch (Throwable t) {
            videoDecoder = null;
        }
        advanced.put("videoDecoder", videoDecoder);

        // A failure to read media info is treated like absent info: every codec and decoder name
        // below then becomes null.
        MediaInfo mediaInfo = null;
        try {
            mediaInfo = player.getMediaInfo();
        } catch (Throwable t) {
            mediaInfo = null;
        }

        IjkMediaMeta nativeMeta;
        IjkMediaMeta.IjkStreamMeta videoStream;
        String videoCodecName;
        // A missing mediaInfo, mMeta or stream at any level leaves the codec name null instead of
        // throwing.
        if (mediaInfo != null && (nativeMeta = mediaInfo.mMeta) != null && (videoStream = nativeMeta.mVideoStream) != null) {
            videoCodecName = videoStream.mCodecName;
        } else {
            videoCodecName = null;
        }
        // Every name goes through sanitizeIdentifier, so only short names in the allowed character
        // set reach an event.
        advanced.put("videoCodec", CameraDiagnostics.sanitizeIdentifier(videoCodecName));
        IjkMediaMeta nativeMeta2;
        IjkMediaMeta.IjkStreamMeta audioStream;
        String audioCodecName;
        if (mediaInfo != null && (nativeMeta2 = mediaInfo.mMeta) != null && (audioStream = nativeMeta2.mAudioStream) != null) {
            audioCodecName = audioStream.mCodecName;
        } else {
            audioCodecName = null;
        }
        advanced.put("audioCodec", CameraDiagnostics.sanitizeIdentifier(audioCodecName));
        advanced.put("videoDecoderName", CameraDiagnostics.sanitizeIdentifier(mediaInfo != null ? mediaInfo.mVideoDecoder : null));
        advanced.put("videoDecoderImpl", CameraDiagnostics.sanitizeIdentifier(mediaInfo != null ? mediaInfo.mVideoDecoderImpl : null));
        advanced.put("audioDecoderName", CameraDiagnostics.sanitizeIdentifier(mediaInfo != null ? mediaInfo.mAudioDecoder : null));
        advanced.put("audioDecoderImpl", CameraDiagnostics.sanitizeIdentifier(mediaInfo != null ? mediaInfo.mAudioDecoderImpl : null));
        // These three are always null here, overriding any value copied from session.surface.
        advanced.put("rttMs", null);
        advanced.put("lossRate", null);
        advanced.put("jitterMs", null);

        return advanced;
    }

    /**
     * True only while this instance is not disposed, session is the active one and its startTime
     * matches sessionSequence. Since stop nulls session and increments sessionSequence, a listener
     * or task holding the old session fails afterwards, which is how emit and reportError ignore
     * late callbacks.
     */
    public final boolean isCurrent(PlaybackSession2 session) {
        return !disposed && this.session == session && sessionSequence == session.startTime;
    }

    /**
     * Creates and starts a player for session, returning without effect unless surfaceView exists,
     * session.flvUrl holds a non-null data source, the session is current, no player exists yet and
     * the surface is valid. A call made before the surface is valid therefore does nothing, and a
     * later call is needed to start playback.
     */
    public final void preparePlayer(PlaybackSession2 session) {
        SurfaceView surfaceView = this.surfaceView;
        if (surfaceView != null) {
            String sourceUrl = session.flvUrl;
            if (sourceUrl != null && isCurrent(session) && this.player == null) {
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                Surface nativeSurface = surfaceHolder.getSurface();
                if (nativeSurface.isValid()) {
                    // Records the last step entered so a failure report names where it stopped,
                    // for example initializationStep "setDataSource" when the source is rejected.
                    String initializationStep = "loadLibraries";
                    try {
                        IjkMediaPlayer.loadLibrariesOnce(null);
                        initializationStep = "setLogLevel";
                        IjkMediaPlayer.native_setLogLevel(8);

                        initializationStep = "createPlayer";
                        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
                        // Stored before configuration so that if a later step throws, the stop
                        // triggered through reportError still finds this instance and hands it to
                        // PlayerReleaser.
                        this.player = ijkMediaPlayer;
                        initializationStep = "configurePlayer";
                        ijkMediaPlayer.setOption(1, "analyzemaxduration", 100L);
                        ijkMediaPlayer.setOption(1, "probesize", 25600L);
                        ijkMediaPlayer.setOption(4, "packet-buffering", 0L);
                        ijkMediaPlayer.setOption(4, "start-on-prepared", 1L);
                        ijkMediaPlayer.setOption(2, "threads", 1L);
                        ijkMediaPlayer.setOption(4, "sync-av-start", 0L);
                        ijkMediaPlayer.setOption(4, "mediacodec", 1L);
                        ijkMediaPlayer.setOption(4, "mediacodec-auto-rotate", 1L);
                        ijkMediaPlayer.setOption(4, "mediacodec-handle-resolution-change", 1L);
                        ijkMediaPlayer.setFrameSpeed(1.5f);
                        ijkMediaPlayer.setMaxPacketNum(2);
                        // Audio is muted by setting both channel volumes to zero.
                        ijkMediaPlayer.setVolume(0.0f, 0.0f);

                        initializationStep = "bindListeners";
                        ijkMediaPlayer.setOnPreparedListener(new PreparedListener(this, session, ijkMediaPlayer));
                        ijkMediaPlayer.setOnInfoListener(new InfoListenerAdapter(this, session, ijkMediaPlayer));
                        PlayerEventListener errorListener = new PlayerEventListener(session, this);
                        ijkMediaPlayer.setOnErrorListener(errorListener);
                        PlayerEventListener completionListener = new PlayerEventListener(session, this);
                        ijkMediaPlayer.setOnCompletionListener(completionListener);
                        PlayerEventListener videoSizeListener = new PlayerEventListener(session, this);
                        ijkMediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
                        initializationStep = "attachSurface";
                        ijkMediaPlayer.setSurface(surfaceView.getHolder().getSurface());
                        initializationStep = "setDataSource";
                        ijkMediaPlayer.setDataSource(sourceUrl);
                        // State and the preparing event are set before prepareAsync, so any event
                        // emitted afterwards carries a higher sequence number.
                        session.state = "preparing";
                        emit(session, "player", "preparing", MapsKt.emptyMap());
                        initializationStep = "prepareAsync";
                        ijkMediaPlayer.prepareAsync();
                        initializationStep = "sample";

                        // Re-checked after prepareAsync; only while the session is still current
                        // and the player still set is a first sample taken and handed with the
                        // session to StatsTask on workerExecutor.
                        if (isCurrent(session) && this.player != null) {
                            LinkedHashMap sampledStats = collectStats(session);
                            workerExecutor.execute(new StatsTask(sampledStats, session, this));
                        }
                    } catch (Throwable throwable) {
                        String throwableName;
                        // UnsatisfiedLinkError is tested before its superclass LinkageError; in
                        // the other order library-load failures would be labelled LinkageError.
                        if (throwable instanceof UnsatisfiedLinkError) {
                            throwableName = "UnsatisfiedLinkError";
                        } else if (throwable instanceof LinkageError) {
                            throwableName = "LinkageError";
                        } else if (throwable instanceof IllegalStateException) {
                            throwableName = "IllegalStateException";
                        } else if (throwable instanceof IllegalArgumentException) {
                            throwableName = "IllegalArgumentException";
                        } else if (throwable instanceof SecurityException) {
                            throwableName = "SecurityException";
                        } else if (throwable instanceof IOException) {
                            throwableName = "IOException";
                        } else {
                            throwableName = "UnexpectedFailure";
                        }
                        // Mask 16 clears the description argument, so the event carries code
                        // PLAYER_INIT_FAILED, a null extra, the mapped errorType and the step,
                        // after which reportError stops the session.
                        reportError(this, session, "player", "prepare", "PLAYER_INIT_FAILED", null, throwableName, initializationStep, 16);
                    }
                }
            }
        }
    }

    /**
     * Emits an error event and then stops with reason "error", doing nothing if the session is no
     * longer current. Mask bits null out optional arguments: 16 clears description, 32 errorCode,
     * 64 extraInfo. The map always has stage, code and extra, even when extra is null; errorType
     * and initializationStep appear only when non-null. With mask 16, errorCode "IOException" and
     * extraInfo "setDataSource", data is {stage, code, extra: null, errorType: "IOException",
     * initializationStep: "setDataSource"}. As "error" is not in terminalEvents, a pending export
     * survives.
     */
    public static void reportError(CameraDiagnostics cameraDiagnostics, PlaybackSession2 session, String causeType, String causeName, Object extra, Integer description, String errorCode, String extraInfo, int mask) {
        if ((mask & 16) != 0) {
            description = null;
        }
        if ((mask & 32) != 0) {
            errorCode = null;
        }
        if ((mask & 64) != 0) {
            extraInfo = null;
        }
        if (cameraDiagnostics.isCurrent(session)) {
            Pair[] pairs = {
                    new Pair("stage", causeName),
                    new Pair("code", extra),
                    new Pair("extra", description)
            };
            LinkedHashMap errorMap = new LinkedHashMap(MapsKt.mapCapacity(3));
            MapsKt.putAll(errorMap, pairs);
            if (errorCode != null) {
                errorMap.put("errorType", errorCode);
            }
            if (extraInfo != null) {
                errorMap.put("initializationStep", extraInfo);
            }
            // emit must run before stop, because stop makes the session no longer current and emit
            // would then drop the event.
            cameraDiagnostics.emit(session, causeType, "error", errorMap);
            cameraDiagnostics.stop("error");
        }
    }

    /**
     * Ends the current session. Terminal reasons first clear redactionSecrets and fail any pending
     * export with EXPORT_CANCELLED, even when no session is active; everything after that runs
     * only when a session exists.
     */
    public final void stop(String reason) {
        if (terminalEvents.contains(reason)) {
            redactionSecrets.clear();
            ExportResult export = exportTask;
            exportTask = null;
            if (export != null) {
                export.result.error("EXPORT_CANCELLED", "\u8bca\u65ad\u4f1a\u8bdd\u5df2\u7ed3\u675f\uff0c\u4fdd\u5b58\u5df2\u53d6\u6d88", null);
            }
        }

        PlaybackSession2 currentSession = session;
        if (currentSession == null) {
            return;
        }

        // Pending main-thread callbacks of the session are removed so they cannot run after it
        // ends.
        StageTask playbackTask = currentSession.stallCallback;
        if (playbackTask != null) {
            mainHandler.removeCallbacks(playbackTask);
        }
        PlayerEventTask recoveryTask = currentSession.pendingTask;
        if (recoveryTask != null) {
            mainHandler.removeCallbacks(recoveryTask);
        }

        StallTracker stallTracker = currentSession.stats;
        // Closes any open buffering interval so its time is counted in the final stats.
        stallTracker.endBuffering();

        LinkedHashMap finalStats = collectStats(currentSession);
        // The final sample replaces session.surface, so buildSnapshot below reads it as the stored
        // stats.
        currentSession.surface = finalStats;
        emit(currentSession, "player", "finalStats", finalStats);
        currentSession.state = "stopped";
        // Both events are emitted while the session is still current; once the following lines
        // clear session and advance sessionSequence, emit would drop them.
        emit(currentSession, "sdk", "stopped", MapsKt.mapOf(new Pair("reason", reason)));

        lastSnapshot = buildSnapshot(currentSession);

        session = null;
        // Advancing the sequence makes isCurrent reject the old session even if the same object
        // were later set again with an unchanged startTime.
        sessionSequence++;
        // With its data source cleared, preparePlayer returns without creating a player for this
        // session object.
        currentSession.flvUrl = null;

        // The field is cleared before the release is queued, so a new player can be built while
        // the old one is released on workerExecutor; playerToRelease is null when preparation
        // never created one.
        IjkMediaPlayer playerToRelease = player;
        player = null;
        workerExecutor.execute(new PlayerReleaser(16, playerToRelease, currentSession));
    }
}
