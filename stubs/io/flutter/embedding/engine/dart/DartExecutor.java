// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor. Channels register their
// handlers here by name; Java objects pass as they are, with no message encoding.
//
// Dart's part (for tests and the start example), called on the main thread:
//   invokeMethod(channel, method, arguments, result): runs the channel's MethodCallHandler; a
//     RuntimeException it throws is replied as error("error", message, null), as Flutter's engine does.
//   listen(channel, arguments, sink) / cancel(channel, arguments): the channel's StreamHandler.
//   hasHandler(channel): whether a handler is registered under that name.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            throw new IllegalStateException("No method handler on " + channel);
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandler(channel).onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        streamHandler(channel).onCancel(arguments);
    }

    private EventChannel.StreamHandler streamHandler(String channel) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        return (EventChannel.StreamHandler) handler;
    }
}
