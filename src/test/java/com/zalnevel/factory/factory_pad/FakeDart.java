/*
 * Sends method calls and event-channel listens to a started MainActivity's Dart executor and
 * records what comes back. invoke() and listen() return a Reply or an Events that the handler
 * fills in. Handlers may answer later on the main looper, so callers use Reply.await or idleUntil
 * to run queued tasks until the reply lands. Reply checks that each reply comes on the main thread
 * and only once, and its accessors assert the expected kind before returning data.
 */
package com.zalnevel.factory.factory_pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.shadows.ShadowLooper;

/** Plays Dart's part on the stand-in engine's channels of a started MainActivity. */
public final class FakeDart {
    public final DartExecutor executor;

    public FakeDart(MainActivity activity) {
        executor = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Pairs alternate items as key and value, so args("path", p) gives {path=p}. An odd count
     * throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A
     * repeated key keeps the later value.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Calls a method; the reply may come later (see {@link Reply#await}). */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The reply object is passed as the result, so it is filled in whenever the handler
        // answers, possibly during this very call.
        executor.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    public Events listen(String channel, Object arguments) {
        Events events = new Events();
        executor.listen(channel, arguments, events);
        return events;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time bounds the loop, so the deadline also counts the 5 ms sleeps between
        // passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each pass first runs what is queued on the main looper, then checks the condition. A
            // condition that is already true still gets one idle pass. On timeout the method
            // returns without failing, and the caller's assertions report the missing reply.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A recorded reply: "success", "error" or "notImplemented", exactly once. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Stays null until a reply is recorded; await polls it.
         */
        public volatile String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;
        /**
         * Counts replies so that a second one fails the test.
         */
        private int count;

        private synchronized void record(String kind) {
            // Handlers must answer on the main thread; a reply from any other thread fails here.
            assertTrue("reply on the main thread", Looper.myLooper() == Looper.getMainLooper());
            count++;
            // Checked after the increment, so the first reply passes and a second reply of any
            // kind fails with "one reply only".
            assertEquals("one reply only", 1, count);
            this.kind = kind;
        }

        @Override
        public void success(Object result) {
            // The payload is stored before record(), so it is already in place once kind turns
            // non-null.
            value = result;
            record("success");
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            record("error");
        }

        @Override
        public void notImplemented() {
            record("notImplemented");
        }

        /**
         * Returns this either way. A reply that timed out still has kind null and fails later at
         * value() or errorCode().
         */
        public Reply await(long timeoutMs) {
            idleUntil(() -> kind != null, timeoutMs);
            return this;
        }

        public Object value() {
            // On an error reply, the failure message carries the error code and message, which
            // shows why no success came.
            assertEquals("success expected, got " + code + ": " + message, "success", kind);
            return value;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return (Map<String, Object>) value();
        }

        public String errorCode() {
            assertEquals("error expected", "error", kind);
            return code;
        }
    }

    /** Records what an event channel sends. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> events = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        @Override
        public synchronized void success(Object event) {
            events.add(event);
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorCode);
        }

        @Override
        public void endOfStream() {
            // The end of the stream is logged in errors as "endOfStream", so a test can tell it
            // apart from error codes and events.
            errors.add("endOfStream");
        }

        /**
         * Copies under the same lock the sink methods take, so the caller's list does not change
         * when later events arrive.
         */
        public synchronized List<Object> snapshot() {
            return new ArrayList<>(events);
        }

        @Override
        public String toString() {
            return Arrays.toString(events.toArray());
        }
    }
}
