// Stand-in for Tencent XP2P's com.tencent.xnet.XP2P (the SDK is not served). startService checks
// the credentials and then, on the service's own thread, reaches the camera named productId/
// deviceName (a Xp2pCamera brought online by the test): it reports fail(id, ERR_UNREACHABLE) when
// no such camera is online, else the camera's connect events to the callback. delegateHttpFlv hands
// out a URL of a local HTTP proxy on the loopback interface through which GET <id>/ipc.flv streams
// what the camera sends; getStreamBufSize is the number of bytes the camera sent that the proxy has
// not yet passed on, getStreamLinkMode the camera's link mode; stopService ends the id's stream.
package com.tencent.xnet;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class XP2P {
    /** Code of fail() when the camera cannot be reached. */
    public static final int ERR_UNREACHABLE = -1;

    private static final ExecutorService serviceThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xp2p-service");
        t.setDaemon(true);
        return t;
    });
    /** Running services by id; each start is a new service, so an old stream never reads a new one's bytes. */
    private static final ConcurrentHashMap<String, Object> services = new ConcurrentHashMap<>();
    private static volatile XP2PCallback callback;
    private static ServerSocket proxy;

    private XP2P() {
    }

    public static void setLogEnable(boolean console, boolean file) {
    }

    public static void setCallback(XP2PCallback cb) {
        callback = cb;
    }

    public static void startService(Context context, String productId, String deviceName, String xp2pInfo, XP2PAppConfig config) {
        if (context == null || empty(productId) || empty(deviceName) || empty(xp2pInfo) || config == null || empty(config.appKey) || empty(config.appSecret)) {
            throw new IllegalArgumentException("startService: product, device, xp2pInfo and app credentials are required");
        }
        String id = productId + "/" + deviceName;
        services.put(id, new Object());
        serviceThread.execute(() -> {
            XP2PCallback cb = callback;
            Xp2pCamera camera = Xp2pCamera.online.get(id);
            if (cb == null) {
                return;
            }
            if (camera == null) {
                cb.fail(id, ERR_UNREACHABLE);
                return;
            }
            for (int event : camera.connectEvents) {
                cb.xp2pEventNotify(id, "connect", event);
            }
        });
    }

    /** Reports an event of the camera with this id on the service thread. */
    static void notifyEvent(String id, int event) {
        serviceThread.execute(() -> {
            XP2PCallback cb = callback;
            if (cb != null && services.containsKey(id)) {
                cb.xp2pEventNotify(id, "device", event);
            }
        });
    }

    public static String delegateHttpFlv(String id) {
        if (!services.containsKey(id)) {
            return null;
        }
        try {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + proxyPort() + "/" + id + "/";
        } catch (IOException e) {
            return null;
        }
    }

    public static int getStreamLinkMode(String id) {
        Xp2pCamera camera = Xp2pCamera.online.get(id);
        if (!services.containsKey(id) || camera == null) {
            throw new IllegalStateException("no stream for " + id);
        }
        return camera.linkMode;
    }

    public static int getStreamBufSize(String id) {
        Xp2pCamera camera = Xp2pCamera.online.get(id);
        if (!services.containsKey(id) || camera == null) {
            throw new IllegalStateException("no stream for " + id);
        }
        int size = 0;
        for (byte[] chunk : camera.stream) {
            size += chunk.length;
        }
        return size;
    }

    public static void stopService(String id) {
        services.remove(id);
    }

    /** Whether a service for the id is running (not part of the SDK; for checks). */
    public static boolean isRunning(String id) {
        return services.containsKey(id);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static synchronized int proxyPort() throws IOException {
        if (proxy == null) {
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = proxy.accept();
                        Thread t = new Thread(() -> serve(socket), "xp2p-proxy");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "xp2p-proxy-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return proxy.getLocalPort();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // request headers are not used
            }
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            String id = path.endsWith("/ipc.flv") ? path.substring(1, path.length() - "/ipc.flv".length()) : "";
            Xp2pCamera camera = Xp2pCamera.online.get(id);
            Object service = services.get(id);
            OutputStream out = s.getOutputStream();
            if (service == null || camera == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            while (services.get(id) == service) {
                byte[] chunk = camera.stream.poll(50, TimeUnit.MILLISECONDS);
                if (chunk != null && services.get(id) != service) {
                    // the service stopped meanwhile: the bytes stay for the next one
                    camera.stream.offerFirst(chunk);
                    return;
                }
                if (chunk == Xp2pCamera.END) {
                    return;
                }
                if (chunk != null) {
                    try {
                        out.write(chunk);
                        out.flush();
                    } catch (IOException e) {
                        // not passed on: stays buffered for the next player
                        camera.stream.offerFirst(chunk);
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // the player went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
