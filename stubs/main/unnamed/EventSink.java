// Stand-in for the Flutter embedding (not served): where native code pushes events to a Dart listener.
package unnamed;

public interface EventSink {
    /**
     * Only success exists here; Flutter's EventSink also has error and endOfStream.
     */
    void success(Object event);
}
