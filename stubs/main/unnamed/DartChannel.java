// Stand-in for the Flutter embedding (not served): a named method or event channel.
package unnamed;

public final class DartChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, MethodResult result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public DartChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, DefaultMethodCodec.INSTANCE);
    }

    public DartChannel(BinaryMessenger messenger, String name, DefaultMethodCodec codec) {
        // The codec is dropped here, while a Flutter channel encodes calls and replies with its
        // codec.
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
