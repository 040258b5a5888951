// Stand-in for the Flutter embedding (not served): the native end of an event channel.
package unnamed;

public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
}
