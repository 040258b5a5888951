// Stand-in for the Flutter embedding (not served): the engine runs no Dart, it only carries the messenger.
package unnamed;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }
}
