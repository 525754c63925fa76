// Not part of the XP2P SDK: the camera device that the XP2P stand-in reaches (no real device is
// available). A test brings one online under productId/deviceName, chooses the events the service
// reports when it connects (default 1004, ready to stream), feeds the bytes the camera streams and
// reports later device events.
package com.tencent.xnet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public final class Xp2pCamera {
    static final Map<String, Xp2pCamera> online = new ConcurrentHashMap<>();
    static final byte[] END = new byte[0];

    public final String id;
    public final List<Integer> connectEvents = new CopyOnWriteArrayList<>(List.of(1004));
    /** How the service reaches the camera, as getStreamLinkMode reports it. */
    public volatile int linkMode;
    final LinkedBlockingDeque<byte[]> stream = new LinkedBlockingDeque<>();

    private Xp2pCamera(String id) {
        this.id = id;
    }

    public static Xp2pCamera bringOnline(String productId, String deviceName) {
        Xp2pCamera camera = new Xp2pCamera(productId + "/" + deviceName);
        online.put(camera.id, camera);
        return camera;
    }

    public void goOffline() {
        online.remove(id, this);
    }

    /** Bytes the camera streams, passed on by the service's local proxy. */
    public void send(byte[] bytes) {
        stream.add(bytes);
    }

    /** The camera ends its stream once what was sent before has been passed on. */
    public void endStream() {
        stream.add(END);
    }

    /** The camera reports an event (e.g. 1003 disconnected) through the running service. */
    public void report(int event) {
        XP2P.notifyEvent(id, event);
    }
}
