// A stand-in for the Flutter host's plug-in API, written for this project: only the members the
// plug-in uses. It is not the Flutter engine.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument of a call whose arguments are a map; null when absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
