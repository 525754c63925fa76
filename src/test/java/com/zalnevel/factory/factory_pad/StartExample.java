/*
 * Launches MainActivity and makes one call as Dart on each of four channels: device info, APK
 * installer, haptics and app link. It prints each reply for a person to read; nothing is asserted.
 */
package com.zalnevel.factory.factory_pad;

import static com.zalnevel.factory.factory_pad.FakeDart.args;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity in Robolectric and plays Dart's part once on
 * each device channel, printing the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FakeDart dart = new FakeDart(activity);
        print("getDeviceModel", dart.invoke("factory_pad/device_info", "getDeviceModel", null));
        // The path given does not point to an APK, so the reply shows how the installer answers
        // that.
        print("installApk", dart.invoke("factory_pad/apk_installer", "installApk", args("path", "/missing.apk")));
        print("vibrate", dart.invoke("factory_pad/haptics", "vibrate", args("kind", "success")));
        print("open", dart.invoke("factory_pad/app_link", "open",
            args("appUrl", "taobao://item.taobao.com/item.htm?id=1", "fallbackUrl", "https://item.example/1")));
    }

    /**
     * For an error reply this prints the code and message; for any other kind it prints the value.
     */
    private static void print(String method, FakeDart.Reply reply) {
        System.out.println("[factory_pad] " + method + " -> " + reply.kind
            + ("error".equals(reply.kind) ? " " + reply.code + ": " + reply.message : " " + reply.value));
    }
}
