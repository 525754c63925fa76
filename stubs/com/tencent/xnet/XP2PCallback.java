// Stand-in for Tencent XP2P's com.tencent.xnet.XP2PCallback (the SDK is not served): the events
// the service reports, called on the service's own thread.
package com.tencent.xnet;

public interface XP2PCallback {
    void fail(String msg, int errorCode);

    void xp2pEventNotify(String id, String msg, int event);

    void avDataRecvHandle(String id, byte[] data, int len);

    void avDataCloseHandle(String id, String msg, int errorCode);

    String onDeviceMsgArrived(String id, byte[] data, int len);

    void commandRequest(String id, String msg);
}
