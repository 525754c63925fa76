// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: channels keep their handler under
// their name (the stand-in passes Java objects, not encoded messages).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
