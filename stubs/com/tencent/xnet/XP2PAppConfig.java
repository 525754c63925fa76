// Stand-in for Tencent XP2P's com.tencent.xnet.XP2PAppConfig: the app credentials the service
// starts with.
package com.tencent.xnet;

public class XP2PAppConfig {
    public String appKey;
    public String appSecret;
    public boolean autoConfigFromDevice;
    public int type;
}
