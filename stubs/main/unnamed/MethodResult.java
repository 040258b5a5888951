// Stand-in for the Flutter embedding (not served): the reply to one call from Dart.
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
