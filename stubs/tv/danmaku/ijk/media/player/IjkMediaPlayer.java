// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (native player, not served).
// It plays an FLV stream over plain HTTP for real: prepareAsync connects on its own thread, reads
// the FLV header and tags (onMetaData gives the size and data rates, video and audio tags give the
// codecs) and reports prepared; after start each video tag counts as a decoded frame, drawn when a
// surface is set. Events go to the listeners on the looper that created the player, as ijkplayer's
// event handler does: 10004/10003 when the first video/audio frame is decoded, a size change, 3
// when the first frame is drawn, 701/702 when no data arrives for STALL_MS and when it arrives
// again, completion at the end of the stream, and an error (MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO
// or MEDIA_ERROR_MALFORMED) when the source cannot be read. Packets are decoded as they arrive, so
// nothing is ever cached ahead.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    /** Time without data after which playback counts as buffering. */
    public static final int STALL_MS = 300;

    private final Handler eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private final ArrayDeque<long[]> arrivals = new ArrayDeque<>(); // {time, bytes, decoded, drawn}
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private volatile Surface surface;
    private URI dataSource;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile int width;
    private volatile int height;
    private volatile int metaWidth;
    private volatile int metaHeight;
    private volatile double dataRateKbps = -1;
    private volatile int videoCodecId = -1;
    private volatile int soundFormat = -1;
    private volatile long totalBytes;

    // No native libraries, no log, no frame pacing or packet limit and no audio output here, so
    // these settings change nothing.
    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setFrameSpeed(float speed) {
    }

    public void setMaxPacketNum(int count) {
    }

    public void setVolume(float left, float right) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    /**
     * The surface is only checked to count frames as drawn; no pixels are ever written to it,
     * unlike ijkplayer, which renders into it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Accepts only http URLs with a host and throws IOException otherwise, whereas ijkplayer hands
     * any URL or file path to FFmpeg's protocols.
     */
    public void setDataSource(String path) throws IOException {
        if (dataSource != null) {
            throw new IllegalStateException("data source already set");
        }
        try {
            dataSource = new URI(path);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        if (!"http".equals(dataSource.getScheme()) || dataSource.getHost() == null) {
            dataSource = null;
            throw new IOException("unsupported source " + path);
        }
    }

    public void prepareAsync() {
        if (dataSource == null || stopped) {
            throw new IllegalStateException("no data source");
        }
        Thread reader = new Thread(this::read, "ijk-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void start() {
        started = true;
        notifyAll();
    }

    public synchronized void stop() {
        stopped = true;
        started = false;
        notifyAll();
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void release() {
        stop();
        onPrepared = null;
        onInfo = null;
        onError = null;
        onCompletion = null;
        onVideoSizeChanged = null;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public float getVideoDecodeFramesPerSecond() {
        return lastSecond(2);
    }

    public float getVideoOutputFramesPerSecond() {
        return lastSecond(3);
    }

    /**
     * Returns onMetaData's video plus audio data rate in kbps times 1000 (2000 and 128 give
     * 2,128,000), or else the last second's bytes times 8; ijkplayer reports the bit rate FFmpeg
     * finds for the stream.
     */
    public long getBitRate() {
        return dataRateKbps >= 0 ? (long) (dataRateKbps * 1000) : lastSecond(1) * 8;
    }

    public long getTcpSpeed() {
        return lastSecond(1);
    }

    public long getTrafficStatisticByteCount() {
        return totalBytes;
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public long getAudioCachedDuration() {
        return 0;
    }

    public long getVideoCachedBytes() {
        return 0;
    }

    public long getVideoCachedPackets() {
        return 0;
    }

    /** 2 when MediaCodec was asked for (player option "mediacodec"), else 1 (software). */
    public int getVideoDecoder() {
        return hardwareDecoding() ? 2 : 1;
    }

    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMeta = new IjkMediaMeta();
        // Only the codec ids mapped here get a name; any other codec leaves the stream null, while
        // ijkplayer names whatever codec FFmpeg opens.
        String video = videoCodecId == 7 ? "h264" : videoCodecId == 12 ? "hevc" : null;
        String audio = soundFormat == 10 ? "aac" : soundFormat == 2 ? "mp3" : null;
        info.mMeta.mVideoStream = video != null ? new IjkMediaMeta.IjkStreamMeta(video) : null;
        info.mMeta.mAudioStream = audio != null ? new IjkMediaMeta.IjkStreamMeta(audio) : null;
        info.mVideoDecoder = video == null ? null : hardwareDecoding() ? "MediaCodec" : "avcodec";
        info.mVideoDecoderImpl = video == null ? null : hardwareDecoding() ? "HW" : "SW";
        info.mAudioDecoder = audio == null ? null : "avcodec";
        info.mAudioDecoderImpl = audio == null ? null : "SW";
        return info;
    }

    private boolean hardwareDecoding() {
        Long value = options.get("4:mediacodec");
        return value != null && value == 1L;
    }

    private synchronized long lastSecond(int column) {
        long now = System.currentTimeMillis();
        while (!arrivals.isEmpty() && arrivals.peekFirst()[0] < now - 1000) {
            arrivals.removeFirst();
        }
        long sum = 0;
        for (long[] a : arrivals) {
            sum += a[column];
        }
        return sum;
    }

    private synchronized void count(long bytes, int decoded, int drawn) {
        totalBytes += bytes;
        arrivals.addLast(new long[]{System.currentTimeMillis(), bytes, decoded, drawn});
    }

    private void post(Runnable event) {
        eventHandler.post(() -> {
            if (!stopped) {
                event.run();
            }
        });
    }

    private void info(int what) {
        post(() -> {
            OnInfoListener l = onInfo;
            if (l != null) {
                l.onInfo(this, what, 0);
            }
        });
    }

    private void fail(int extra) {
        post(() -> {
            OnErrorListener l = onError;
            if (l != null) {
                l.onError(this, MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }

    private void read() {
        boolean prepared = false;
        try (Socket s = new Socket()) {
            socket = s;
            int port = dataSource.getPort() < 0 ? 80 : dataSource.getPort();
            s.connect(new InetSocketAddress(dataSource.getHost(), port), 5000);
            s.setSoTimeout(STALL_MS);
            String target = dataSource.getRawPath() + (dataSource.getRawQuery() != null ? "?" + dataSource.getRawQuery() : "");
            OutputStream out = s.getOutputStream();
            out.write(("GET " + target + " HTTP/1.1\r\nHost: " + dataSource.getHost() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            StallAwareStream in = new StallAwareStream(s.getInputStream());
            String status = in.line();
            // Any status but 200, redirects included, fails with MEDIA_ERROR_IO, whereas FFmpeg's
            // HTTP protocol follows redirects.
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                throw new IOException(status);
            }
            while (!in.line().isEmpty()) {
                // headers are not used
            }
            DataInputStream flv = new DataInputStream(in);
            byte[] header = new byte[9];
            flv.readFully(header);
            if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
                fail(MEDIA_ERROR_MALFORMED);
                return;
            }
            flv.skipBytes(readInt(header, 5) - 9 + 4);
            boolean videoDecoded = false;
            boolean audioDecoded = false;
            boolean drawn = false;
            while (!stopped) {
                int type;
                try {
                    type = flv.read();
                } catch (EOFException e) {
                    type = -1;
                }
                if (type < 0) {
                    if (prepared) {
                        post(() -> {
                            OnCompletionListener l = onCompletion;
                            if (l != null) {
                                l.onCompletion(this);
                            }
                        });
                    } else {
                        fail(MEDIA_ERROR_IO);
                    }
                    return;
                }
                byte[] tagHeader = new byte[10];
                flv.readFully(tagHeader);
                int size = ((tagHeader[0] & 0xff) << 16) | ((tagHeader[1] & 0xff) << 8) | (tagHeader[2] & 0xff);
                byte[] data = new byte[size];
                flv.readFully(data);
                flv.skipBytes(4);
                if (type == 18) {
                    readMetadata(data);
                } else if (type == 9 && size > 0) {
                    videoCodecId = data[0] & 0x0f;
                } else if (type == 8 && size > 0) {
                    soundFormat = (data[0] & 0xff) >> 4;
                }
                if (!prepared) {
                    prepared = true;
                    post(() -> {
                        OnPreparedListener l = onPrepared;
                        if (l != null) {
                            l.onPrepared(this);
                        }
                    });
                    if (options.getOrDefault("4:start-on-prepared", 1L) == 1L) {
                        start();
                    }
                    synchronized (this) {
                        while (!started && !stopped) {
                            wait();
                        }
                    }
                    in.playing = true;
                }
                int decoded = 0;
                int shown = 0;
                if (type == 9) {
                    decoded = 1;
                    if (!videoDecoded) {
                        videoDecoded = true;
                        info(MEDIA_INFO_VIDEO_DECODED_START);
                    }
                    // Width and height come only from onMetaData, so without them both stay 0 and
                    // no size change is posted; ijkplayer takes the size from decoded frames.
                    if (metaWidth != width || metaHeight != height) {
                        int w = metaWidth;
                        int h = metaHeight;
                        width = w;
                        height = h;
                        post(() -> {
                            OnVideoSizeChangedListener l = onVideoSizeChanged;
                            if (l != null) {
                                // The sample aspect ratio is always 1:1 here; ijkplayer passes the
                                // stream's own.
                                l.onVideoSizeChanged(this, w, h, 1, 1);
                            }
                        });
                    }
                    if (surface != null) {
                        shown = 1;
                        if (!drawn) {
                            drawn = true;
                            info(MEDIA_INFO_VIDEO_RENDERING_START);
                        }
                    }
                } else if (type == 8 && !audioDecoded) {
                    audioDecoded = true;
                    info(MEDIA_INFO_AUDIO_DECODED_START);
                }
                count(15 + size, decoded, shown);
            }
        } catch (IOException e) {
            if (!stopped) {
                fail(MEDIA_ERROR_IO);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads width, height and the data rates of an onMetaData script tag (AMF0). */
    private void readMetadata(byte[] data) {
        int p = 0;
        if (data.length < 3 || data[p] != 2) {
            return;
        }
        p += 3 + readShort(data, 1);
        if (p >= data.length || (data[p] != 8 && data[p] != 3)) {
            return;
        }
        p += data[p] == 8 ? 5 : 1;
        double videoRate = -1;
        double audioRate = 0;
        while (p + 3 <= data.length) {
            int nameLength = readShort(data, p);
            if (nameLength == 0 || p + 2 + nameLength >= data.length) {
                break;
            }
            String name = new String(data, p + 2, nameLength, StandardCharsets.UTF_8);
            p += 2 + nameLength;
            if (data[p] != 0 || p + 9 > data.length) {
                break;
            }
            double value = Double.longBitsToDouble(((long) readInt(data, p + 1) << 32) | (readInt(data, p + 5) & 0xffffffffL));
            p += 9;
            if (name.equals("width")) {
                metaWidth = (int) value;
            } else if (name.equals("height")) {
                metaHeight = (int) value;
            } else if (name.equals("videodatarate")) {
                videoRate = value;
            } else if (name.equals("audiodatarate")) {
                audioRate = value;
            }
        }
        if (videoRate >= 0) {
            dataRateKbps = videoRate + audioRate;
        }
    }

    private static int readShort(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    /**
     * The socket's stream with the socket timeout turned into buffering: while playing, a read that
     * waits longer than STALL_MS reports 701, and the next data reports 702.
     */
    private final class StallAwareStream extends InputStream {
        private final InputStream in;
        boolean playing;
        private boolean buffering;

        StallAwareStream(InputStream in) {
            this.in = in;
        }

        String line() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = read()) != '\n') {
                if (c < 0) {
                    throw new EOFException();
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("ISO-8859-1");
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                try {
                    int n = in.read(b, off, len);
                    if (buffering) {
                        buffering = false;
                        info(MEDIA_INFO_BUFFERING_END);
                    }
                    return n;
                } catch (SocketTimeoutException e) {
                    if (stopped) {
                        throw e;
                    }
                    if (playing && !buffering) {
                        buffering = true;
                        info(MEDIA_INFO_BUFFERING_START);
                    }
                }
            }
        }
    }
}
