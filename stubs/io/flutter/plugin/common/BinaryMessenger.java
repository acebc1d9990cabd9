/*
 * Stand-in for the Flutter embedding (not Flutter): the messenger that channels register on.
 * There is no codec: channel handlers, method calls and replies pass as Java objects.
 * DartExecutor implements it and plays the Dart side.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the handler of the method channel {@code channel}. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or, with null, removes) the stream handler of the event channel {@code channel}. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Native code sends {@code call} to the Dart side; {@code callback} may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
