// Stand-in for the Flutter embedding (not served): a call from Dart with its arguments.
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named value of a map of arguments, null when there are none. */
    public Object argument(String key) {
        // Only a Map is read; Flutter's MethodCall also reads a JSONObject.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
