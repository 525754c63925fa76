package camera.control;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.Surface;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import cameracompat.CharacteristicsReader;
import com.google.common.util.concurrent.ListenableFuture;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibCameraControlTest {
    private final List<String> log = new ArrayList<>();

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            log.add(m.getName());
            Class<?> r = m.getReturnType();
            return r == int.class ? 0 : r == boolean.class ? Boolean.FALSE : null;
        }));
    }

    private static void invokeAll(Object target, Class<?> type) throws Exception {
        for (Method m : type.getMethods()) {
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = m.getParameterTypes()[i];
                args[i] = p == int.class ? 1 : p == float.class ? 1f : p == boolean.class ? true : null;
            }
            m.invoke(target, args);
        }
    }

    private static Object[] completer() throws Exception {
        Object[] holder = new Object[2];
        holder[1] = CallbackToFutureAdapter.getFuture(c -> holder[0] = c);
        return holder;
    }

    private static Throwable failure(Object future) {
        return assertThrows(ExecutionException.class, () -> ((ListenableFuture) future).get(0, TimeUnit.SECONDS)).getCause();
    }

    @Test
    public void controlWrapperForwardsEveryCall() throws Exception {
        CameraControl target = recorder(CameraControl.class);
        invokeAll(new CameraControlWrapper(target), CameraControl.class);
        assertEquals(11, log.size());
        assertEquals(11, new java.util.HashSet<>(log).size());
    }

    @Test
    public void extendedInfoForwardsAllButItsUnderlyingInfo() throws Exception {
        CameraInfo base = recorder(CameraInfo.class);
        ExtendedCameraInfo info = new ExtendedCameraInfo(base, new CameraOptions());
        assertSame(base, info.getUnderlying());
        invokeAll(info, CameraInfo.class);
        assertEquals(15, log.size());
        assertFalse(log.contains("getUnderlying"));
    }

    @Test
    public void kind0DeliversTheErrorOrTheList() {
        List<Object> got = new ArrayList<>();
        ScanRequest request = new ScanRequest() {
            public void onResult(List results) {
                got.add(results);
            }

            public void onError(Throwable error) {
                got.add(error);
            }
        };
        ExecutorCallback holder = new ExecutorCallback(Runnable::run, request);
        new RequestTask(null, holder, List.of(1), 0).run();
        IllegalStateException error = new IllegalStateException();
        new RequestTask(error, holder, List.of(2), 0).run();
        assertEquals(Arrays.asList(List.of(1), error), got);
    }

    @Test
    public void kind1ObservesTheZoomOfTheMatchingCamera() {
        MutableLiveData<Object> zoom0 = new MutableLiveData<>();
        MutableLiveData<Object> zoom1 = new MutableLiveData<Object>() {
            @Override
            public void observeForever(Observer<? super Object> observer) {
                throw new IllegalArgumentException("observed elsewhere");
            }
        };
        CameraInfo camera0 = camera("0", zoom0);
        List<Object> seen = new ArrayList<>();
        Observer<Object> observer = seen::add;
        new RequestTask(new ArrayList<>(List.of(camera("1", zoom1), camera0)), observer, "0", 1).run();
        zoom0.setValue(2.5f);
        assertEquals(List.of(2.5f), seen);
        new RequestTask(new ArrayList<>(List.of(camera("1", zoom1))), observer, "1", 1).run();
    }

    private static CameraInfo camera(String id, LiveData<Object> zoom) {
        return (CameraInfo) Proxy.newProxyInstance(CameraInfo.class.getClassLoader(), new Class<?>[]{CameraInfo.class},
                (p, m, a) -> m.getName().equals("getCameraId") ? id : zoom);
    }

    @Test
    public void kinds2And6RunTheBranchOfTheReadyFlag() {
        Runnable ready = () -> log.add("ready");
        Runnable waiting = () -> log.add("waiting");
        calls.CallDispatcher call = new calls.CallDispatcher();
        sessions.SessionDispatcher session = new sessions.SessionDispatcher();
        session.ready = true;
        new RequestTask(call, ready, waiting, 2).run();
        new RequestTask(session, ready, waiting, 6).run();
        assertEquals(List.of("waiting", "ready"), log);
    }

    @Test
    public void kinds3And5SendAndCompleteTheRequest() throws Exception {
        requests.Request request = new requests.Request();
        calls.CallDispatcher call = new calls.CallDispatcher();
        call.target = r -> log.add(r == request ? "sent" : "other");
        Object[] ok = completer();
        new RequestTask(call, request, (Completer) ok[0]).run();
        assertNull(((ListenableFuture) ok[1]).get(0, TimeUnit.SECONDS));
        assertEquals(List.of("sent"), log);
        sessions.SessionDispatcher session = new sessions.SessionDispatcher();
        IllegalStateException refused = new IllegalStateException("closed");
        session.target = r -> {
            throw refused;
        };
        Object[] failed = completer();
        new RequestTask(session, request, (Completer) failed[0]).run();
        assertSame(refused, failure(failed[1]));
    }

    @Test
    public void kind4HandsTheEntryToTheDispatcher() {
        calls.CallContext context = new calls.CallContext();
        Map.Entry entry = Map.entry("k", "v");
        calls.EntryDispatcher dispatcher = (c, e) -> log.add((c == context) + "=" + e);
        new RequestTask(dispatcher, context, entry, 4).run();
        assertEquals(List.of("true=k=v"), log);
    }

    @Test
    public void kind15ReportsAMissingFontProviderAndStopsTheExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        List<Throwable> errors = new ArrayList<>();
        new RequestTask(new emoji.EmojiConfig(RuntimeEnvironment.getApplication()), (app.nfc.FontLoadCallback) errors::add, executor, 15).run();
        assertEquals("EmojiCompat font provider not available on this device.", errors.get(0).getMessage());
        assertTrue(executor.isShutdown());
    }

    private impl.FocusController focusController(ScheduledExecutorService scheduler, int[] afModes, Rect crop) {
        CharacteristicsReader reader = new CharacteristicsReader(null) {
            @Override
            public <T> T get(CameraCharacteristics.Key<T> key) {
                Object value = key.equals(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ? new int[]{0, 1}
                        : key.equals(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ? afModes : (Object) 1;
                return (T) value;
            }
        };
        impl.FocusController controller = new impl.FocusController(
                new impl.CameraBridge(reader, () -> crop, scheduler), scheduler);
        controller.active = true;
        return controller;
    }

    /** Runs kind 16 on the camera's executor, as the camera's requests run. */
    private static Object[] startFocus(impl.FocusController controller, FocusMeteringAction action) throws Exception {
        Object[] pending = completer();
        controller.scheduler.submit(new RequestTask(controller, pending[0], action, 16)).get();
        return pending;
    }

    @Test
    public void kind16StartsFocusAndMeteringAndTheCameraAnswers() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        impl.FocusController controller = focusController(scheduler, new int[]{0, 1}, new Rect(0, 0, 4000, 3000));
        FocusMeteringAction action = new FocusMeteringAction(0, List.of(new PointF(.5f, .5f)), List.of(), List.of());
        Object[][] requests = new Object[2][];
        scheduler.submit(() -> {
            try {
                requests[0] = completer();
                new RequestTask(controller, requests[0][0], action, 16).run();
                assertSame(requests[0][0], controller.pendingCallback);
                requests[1] = completer();
                new RequestTask(controller, requests[1][0], action, 16).run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).get();
        assertEquals("Cancelled by another startFocusAndMetering()", failure(requests[0][1]).getMessage());
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(new Rect(1775, 1275, 2225, 1725), 1000)},
                controller.afRectangles);
        assertEquals(Boolean.TRUE, ((ListenableFuture) requests[1][1]).get(1, TimeUnit.SECONDS));
        assertEquals(2, controller.bridge.submitted.size());
        assertTrue(controller.bridge.listeners.set.isEmpty());
        assertNull(controller.pendingCallback);
        scheduler.shutdownNow();
    }

    @Test
    public void kind16FocusFailsWithoutAutoFocusAndMapsPointsByAspectRatio() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        impl.FocusController controller = focusController(scheduler, new int[]{0}, new Rect(0, 0, 1920, 1080));
        FocusMeteringAction action = new FocusMeteringAction(0, List.of(new PointF(.25f, .75f)), List.of(), List.of());
        Object[] wide = startFocus(controller, action);
        assertEquals(Boolean.FALSE, ((ListenableFuture) wide[1]).get(1, TimeUnit.SECONDS));
        assertEquals(new Rect(399, 729, 561, 891), controller.afRectangles[0].getRect());
        controller.aspectRatio = new android.util.Rational(1, 1);
        startFocus(controller, action);
        assertEquals(new Rect(609, 729, 771, 891), controller.afRectangles[0].getRect());
        scheduler.shutdownNow();
    }

    @Test
    public void kind16RejectsAnInactiveCameraAndUnsupportedPoints() throws Exception {
        impl.FocusController controller = focusController(null, new int[]{0, 1}, new Rect(0, 0, 4000, 3000));
        FocusMeteringAction outside = new FocusMeteringAction(0, List.of(new PointF(2f, 2f)), List.of(), List.of());
        Object[] unsupported = completer();
        new RequestTask(controller, unsupported[0], outside, 16).run();
        assertTrue(failure(unsupported[1]) instanceof IllegalArgumentException);
        controller.active = false;
        Object[] inactive = completer();
        new RequestTask(controller, inactive[0], outside, 16).run();
        Throwable error = failure(inactive[1]);
        assertTrue(error instanceof errors.CameraException);
        assertEquals("Camera is not active.", error.getMessage());
    }

    @Test
    public void kind17ReportsThePreparedSurface() {
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) { }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) { }

            @Override
            public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
                log.add("prepared");
            }
        };
        new RequestTask(new plugin.channel.SurfaceListener(callback), null, null, 17).run();
        assertEquals(List.of("prepared"), log);
    }

    @Test
    public void defaultKindForgetsTheFinishedRequest() throws Exception {
        plugin.dispatch.RequestMonitor monitor = new plugin.dispatch.RequestMonitor();
        Object future = completer()[1];
        monitor.requests.add(future);
        new RequestTask(monitor, new impl.RequestListener(), future, 18).run();
        assertTrue(monitor.requests.isEmpty());
    }
}
