/*
 * Runs one of two unrelated jobs chosen by kind, with its inputs held in seven untyped slots that
 * run casts per kind, so the slot names fit kind 0 only. Kind 0 configures and starts the XP2P
 * service and turns any start failure into a posted error report. Any other kind wraps an analysis
 * image with new metadata and an optional crop, passes it to an analyzer and completes a future,
 * or fails that future when the analysis is detached.
 */
package com.zalnevel.factory.factory_pad;

import B.U0_2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.OperationCanceledException;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PAppConfig;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object player;
    public final Object session;
    public final Object uri;
    public final Object quality;
    public final Object delegateUri;
    public final Object expectedRemotePort;
    public final Object localPrefix;

    /**
     * Arguments must match the casts in run for the chosen kind; a wrong type only fails, with
     * ClassCastException, when run executes.
     */
    public DispatchTask(Object player, Object session, Object uri, Object quality, Object delegateUri, Object expectedRemotePort, Object localPrefix, int kind) {
        this.kind = kind;
        this.player = player;
        this.session = session;
        this.uri = uri;
        this.quality = quality;
        this.delegateUri = delegateUri;
        this.expectedRemotePort = expectedRemotePort;
        this.localPrefix = localPrefix;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CameraDiagnostics diagnostics = (CameraDiagnostics) this.player;
                PlaybackSession2 playbackSession2 = (PlaybackSession2) this.session;
                String serviceArg1 = (String) this.uri;
                String serviceArg2 = (String) this.quality;
                String serviceArg3 = (String) this.delegateUri;
                String appKey = (String) this.expectedRemotePort;
                String appSecret = (String) this.localPrefix;
                try {
                    // Logging is disabled and the event callback registered first, then the config
                    // carries the app key and secret with device auto-config off.
                    XP2P.setLogEnable(false, false);
                    XP2P.setCallback(new Xp2pEventCallback(playbackSession2, diagnostics));
                    XP2PAppConfig xP2PAppConfig = new XP2PAppConfig();
                    xP2PAppConfig.appKey = appKey;
                    xP2PAppConfig.appSecret = appSecret;
                    xP2PAppConfig.autoConfigFromDevice = false;
                    xP2PAppConfig.type = 0;
                    XP2P.startService(diagnostics.activity.getApplicationContext(), serviceArg1, serviceArg2, serviceArg3, xP2PAppConfig);
                } catch (Throwable th) {
                    // Any Throwable during setup, including Errors, becomes PlayerEventTask kind 0
                    // on the main handler, which reports SDK_INIT_FAILED for the session.
                    diagnostics.mainHandler.post(new PlayerEventTask(diagnostics, playbackSession2, 0));
                }
                return;
            }
            default: {
                // Here player holds the analysis, session the source image, uri a Matrix, quality
                // the output image, delegateUri a crop Rect, expectedRemotePort the analyzer and
                // localPrefix the future's Completer.
                v.L_2 analysis = (v.L_2) this.player;
                v.a0_2 image = (v.a0_2) this.session;
                Matrix matrix = (Matrix) this.uri;
                v.a0_2 outputImage = (v.a0_2) this.quality;
                Rect rect = (Rect) this.delegateUri;
                v.E_2 analyzer = (v.E_2) this.expectedRemotePort;
                Completer completer = (Completer) this.localPrefix;
                // When j0 is false the analyzer is not called and the future fails with
                // OperationCanceledException; the future is completed with null only after the
                // analyzer returns.
                if (analysis.j0) {
                    U0_2 tagBundle = image.f().a();
                    long timestamp = image.f().c();
                    int i = analysis.Q;
                    // The int stored in the new image info is taken from Q, but forced to 0 when T
                    // is set.
                    if (analysis.T) {
                        i = 0;
                    }
                    int flashState = image.f().b();
                    v.f imageInfo = new v.f(tagBundle, timestamp, i, matrix, flashState);
                    v.n0_2 wrappedImage = new v.n0_2(outputImage, null, imageInfo);
                    // An empty rect leaves the crop untouched. Otherwise a copy is clipped to the
                    // image's U by V bounds and emptied if it lies wholly outside; example: rect
                    // (90,90,200,200) on a 100x100 image becomes (90,90,100,100).
                    if (!rect.isEmpty()) {
                        // Copying keeps intersect from changing the caller's Rect.
                        Rect rect2 = new Rect(rect);
                        if (!rect2.intersect(0, 0, wrappedImage.U, wrappedImage.V)) {
                            rect2.setEmpty();
                        }
                        synchronized (wrappedImage.S) {
                            wrappedImage.cropRect = rect2;
                        }
                    }
                    analyzer.a(wrappedImage);
                    completer.set(null);
                    return;
                }
                completer.setException(new OperationCanceledException("ImageAnalysis is detached"));
                return;
            }
        }
    }
}
