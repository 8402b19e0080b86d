// A stand-in for the Flutter host's plug-in API, written for this project: only the members the
// plug-in uses. It is not the Flutter engine.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;

    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setPlatformHandler(name, handler);
    }

    /**
     * Calls a method on the Dart side of this channel, without waiting for an answer.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.callDart(name, new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
