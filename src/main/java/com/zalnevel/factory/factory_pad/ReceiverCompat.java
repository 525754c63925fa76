/*
 * Static helpers: receiver registration through the registerReceiver overload that takes flags,
 * called with flag 4 from API 33, and audio focus release through an AudioFocusRequest.
 */
package com.zalnevel.factory.factory_pad;

import android.app.Activity;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class ReceiverCompat {
    public static void registerReceiverCompat(Activity activity, DeviceEventReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, 4);
    }

    public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
        manager.abandonAudioFocusRequest(request);
    }
}
