// Stand-in for the Flutter embedding (not served): the messenger between the Dart side and the channels' handlers.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Keeps each channel's handlers by name; the Dart side (the README's example) calls through it. */
public final class BinaryMessenger {
    private final Map<String, DartChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, DartChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** A call from Dart; a channel without a handler answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodResult reply) {
        DartChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    public void listen(String channel, EventSink events) {
        // onListen always gets null arguments in this stub, while Flutter passes whatever the Dart
        // side gave when it began listening.
        streamHandlers.get(channel).onListen(null, events);
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
