/*
 * Runs small helper classes one at a time, outside any activity, and checks what each does with
 * what it is given. Helpers that answer through a future get a CallbackToFutureAdapter completer
 * from completer(), and failure() reads the failed future's cause. Helpers that answer through
 * callbacks get result() or captureCallback(), which append what they receive to log. Each test
 * therefore ends by comparing log with the expected order of calls.
 */
package com.zalnevel.factory.factory_pad;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.OperationCanceledException;
import android.view.Surface;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import camera.control.CameraSessionCallbacks;
import camera.control.CaptureEvent;
import camera.control.StreamConfig;
import cameracompat.CharacteristicsReader;
import cameraimpl.CameraState;
import cameraimpl.CaptureCallbackHolder;
import cameraimpl.TorchController;
import com.google.common.util.concurrent.ListenableFuture;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibHelpersTest {
    /**
     * Shared by result() and captureCallback(). JUnit makes a new instance for each test, so every
     * test starts with an empty log.
     */
    private final List<Object> log = new ArrayList<>();

    /**
     * getFuture runs the resolver at once, so holder[0] already holds the completer when its
     * future is stored in holder[1].
     */
    private static Object[] completer() {
        Object[] holder = new Object[2];
        holder[1] = CallbackToFutureAdapter.getFuture(c -> holder[0] = c);
        return holder;
    }

    private static Throwable failure(Object future) {
        // Waits zero seconds, so the helper must have failed the future by the time run() returns.
        // Otherwise get times out instead of throwing ExecutionException.
        return assertThrows(ExecutionException.class, () -> ((ListenableFuture) future).get(0, TimeUnit.SECONDS)).getCause();
    }

    private MethodChannel.Result result() {
        return new MethodChannel.Result() {
            public void success(Object value) {
                log.add(value);
            }

            public void error(String code, String message, Object details) {
                // Error replies are logged as "code: message details", for example "C: M d".
                log.add(code + ": " + message + " " + details);
            }

            public void notImplemented() {
                log.add("notImplemented");
            }
        };
    }

    private CameraCaptureSession.CaptureCallback captureCallback() {
        return new CameraCaptureSession.CaptureCallback() {
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult t) {
                log.add("completed");
            }

            public void onCaptureProgressed(CameraCaptureSession s, CaptureRequest r, CaptureResult t) {
                log.add("progressed");
            }

            public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                log.add("failed");
            }

            public void onCaptureSequenceAborted(CameraCaptureSession s, int sequenceId) {
                log.add("aborted " + sequenceId);
            }

            public void onCaptureBufferLost(CameraCaptureSession s, CaptureRequest r, Surface t, long frame) {
                log.add("lost " + frame);
            }
        };
    }

    @Test
    public void bytesDataComparesContents() {
        // Equality and hashCode follow the array's contents, not its identity, and toString prints
        // the bytes in Arrays.toString form.
        BytesData data = new BytesData(new byte[]{1, 2});
        assertEquals(new BytesData(new byte[]{1, 2}), data);
        assertEquals(new BytesData(new byte[]{1, 2}).hashCode(), data.hashCode());
        assertNotEquals(new BytesData(new byte[]{1, 3}), data);
        assertEquals("Data(bytes=[1, 2])", data.toString());
    }

    @Test
    public void countingStreamCountsWhatPassesThrough() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CountingOutputStream counting = new CountingOutputStream(out);
        counting.write(new byte[3]);
        counting.write(7);
        counting.write(new byte[5], 1, 2);
        counting.flush();
        // 3 + 1 + 2 bytes pass through. The offset write counts only its length, 2, not the 5-byte
        // array it reads from.
        assertEquals(6L, counting.bytesWritten);
        assertEquals(6, out.size());
    }

    @Test
    public void callbackTaskChecksEveryRequestedStreamUseCase() {
        // A one-element array lets the anonymous reader return whatever use cases the test puts in
        // it later.
        long[][] useCases = {{1L, 3L}};
        CameraState state = new CameraState(new CharacteristicsReader(null) {
            @Override
            public <T> T get(CameraCharacteristics.Key<T> key) {
                // Every key is answered with the current use-case array, whatever key is asked
                // for.
                return (T) useCases[0];
            }
        });
        List<StreamConfig> supported = List.of(new StreamConfig(() -> 1L), new StreamConfig(() -> 3L));
        // Requested use cases 1 and 3 are both in the supported list, which gives TRUE. A list
        // holding only 2 gives FALSE.
        assertEquals(Boolean.TRUE, new CallbackTask(4, state, supported).invoke());
        assertEquals(Boolean.FALSE, new CallbackTask(4, state, List.of(new StreamConfig(() -> 2L))).invoke());
        useCases[0] = new long[0];
        // With no requested use cases and no supported configs, the answer is still FALSE, not an
        // empty-set TRUE.
        assertEquals(Boolean.FALSE, new CallbackTask(4, state, List.of()).invoke());
    }

    @Test
    public void cameraCallbacksReachTheirTargets() {
        CameraSessionCallbacks callbacks = new CameraSessionCallbacks() {
            public void onResult(int configId, capture.CaptureResult result) {
                log.add("result " + configId);
            }

            public void onEvent(int configId, CaptureEvent event) {
                log.add("event " + configId);
            }
        };
        // The last argument picks which call the runnable makes on its target. The log shows, in
        // order: the result, the event, aborted with sequence 7, device error 3, and the sink call
        // with code 9 and "v".
        new CameraCallbackRunnable(callbacks, 1, new capture.CaptureResult(), 1).run();
        new CameraCallbackRunnable(callbacks, new CaptureEvent(), 2, 2).run();
        // CaptureCallbackHolder passes the number 7 on as the aborted sequence id.
        new CameraCallbackRunnable(new CaptureCallbackHolder(captureCallback()), 7, null, 4).run();
        CameraDevice.StateCallback device = new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice d) { }

            public void onDisconnected(CameraDevice d) { }

            public void onError(CameraDevice d, int error) {
                log.add("device error " + error);
            }
        };
        new CameraCallbackRunnable(new cameraimpl.StateCallbackHolder(device), 3, null, 5).run();
        events.CameraEventSink sink = (code, value) -> log.add("sink " + code + " " + value);
        new CameraCallbackRunnable(new cameraimpl.RequestHolder(sink), 9, "v", 6).run();
        assertEquals(List.of("result 1", "event 2", "aborted 7", "device error 3", "sink 9 v"), log);
    }

    @Test
    public void torchRequestsNeedAFlashAnActiveCameraAndReplaceThePendingOne() {
        TorchController torch = new TorchController();
        // With no flash unit, the request fails at once with "No flash unit".
        Object[] noFlash = completer();
        new CameraCallbackRunnable(torch, 1, noFlash[0], 3).run();
        assertEquals("No flash unit", failure(noFlash[1]).getMessage());
        torch.hasFlash = true;
        torch.torchState = 1;
        // A flash but no active camera fails with "Camera is not active." It also resets
        // torchState from the 1 set above to 0.
        Object[] inactive = completer();
        new CameraCallbackRunnable(torch, 1, inactive[0], 3).run();
        assertEquals("Camera is not active.", failure(inactive[1]).getMessage());
        assertEquals(0, torch.torchState);
        torch.active = true;
        torch.control = level -> log.add("torch " + level);
        // With an active camera, each request is sent to control at its level, which logs "torch
        // 1" and then "torch 0".
        Object[] first = completer();
        new CameraCallbackRunnable(torch, 1, first[0], 3).run();
        Object[] second = completer();
        new CameraCallbackRunnable(torch, 0, second[0], 3).run();
        // The second request replaces the first as pending, and the first is failed rather than
        // left waiting. After level 0, torchEnabled is false.
        assertEquals("There is a new enableTorch being set", failure(first[1]).getMessage());
        assertSame(second[0], torch.pending);
        assertFalse(torch.torchEnabled);
        assertEquals(List.of("torch 1", "torch 0"), log);
    }

    @Test
    public void captureCallbacksAreForwarded() {
        CaptureCallbackHolder holder = new CaptureCallbackHolder(captureCallback());
        // Kinds 3, 4 and 5 forward to completed, progressed and failed on the held capture
        // callback.
        new ExportTask(holder, null, null, null, 3).run();
        new ExportTask(holder, null, null, null, 4).run();
        new ExportTask(holder, null, null, null, 5).run();
        // UsbConnectTask2 forwards its long as the lost buffer's frame number, which is logged as
        // "lost 42".
        new UsbConnectTask2(holder, null, null, null, 42L).run();
        assertEquals(List.of("completed", "progressed", "failed", "lost 42"), log);
    }

    @Test
    public void exportTaskDefaultKindRepliesAnError() {
        // Kind 6 turns the code, message and details into one error reply through
        // MethodResultWrapper.
        new ExportTask(new MethodResultWrapper(result()), "C", "M", "d", 6).run();
        assertEquals(List.of("C: M d"), log);
    }

    @Test
    public void dispatchTaskHandsTheFrameToTheAnalyzer() throws Exception {
        v.ImageInfo info = new v.f(null, 99L, 0, null, 2);
        v.a0_2 image = new v.a0_2() {
            public int getWidth() {
                return 640;
            }

            public int getHeight() {
                return 480;
            }

            public v.ImageInfo f() {
                return info;
            }
        };
        v.L_2 analysis = new v.L_2();
        analysis.j0 = true;
        analysis.Q = 90;
        List<v.n0_2> analysed = new ArrayList<>();
        Object[] done = completer();
        // The requested crop runs from x 600 to 700, past the image's 640-pixel width. The frame
        // gets it clipped to a right edge of 640.
        new DispatchTask(analysis, image, null, image, new Rect(600, 0, 700, 100), (v.E_2) analysed::add, done[0], 1).run();
        ((ListenableFuture) done[1]).get(0, TimeUnit.SECONDS);
        v.n0_2 frame = analysed.get(0);
        assertEquals(90, ((v.f) frame.f()).rotationDegrees);
        assertEquals(99L, frame.f().c());
        assertEquals(new Rect(600, 0, 640, 100), frame.cropRect);
        // Only j0 changes between the two dispatches, so it alone decides between delivering the
        // frame and cancelling the future.
        analysis.j0 = false;
        Object[] detached = completer();
        new DispatchTask(analysis, image, null, image, new Rect(), (v.E_2) analysed::add, detached[0], 1).run();
        Throwable error = failure(detached[1]);
        assertTrue(error instanceof OperationCanceledException);
        assertEquals("ImageAnalysis is detached", error.getMessage());
    }

    @Test
    public void scannerErrorsMapToFixedCodes() {
        // Each known scanner exception maps to its own code and fixed message, with null details.
        // Any other exception, here IllegalStateException, falls to the generic code.
        new ConnectErrorReporter(new scanner.AlreadyStartedException(), result()).run();
        new ConnectErrorReporter(new scanner.CameraOpenException(), result()).run();
        new ConnectErrorReporter(new scanner.NoCameraException(), result()).run();
        new ConnectErrorReporter(new IllegalStateException(), result()).run();
        assertEquals(List.of(
                "MOBILE_SCANNER_ALREADY_STARTED_ERROR: The scanner was already started. null",
                "MOBILE_SCANNER_CAMERA_ERROR: An error occurred when opening the camera. null",
                "MOBILE_SCANNER_NO_CAMERA_ERROR: No cameras available. null",
                "MOBILE_SCANNER_GENERIC_ERROR: An unknown error occurred. null"), log);
    }
}
