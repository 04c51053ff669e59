/*
 * Stand-in for the Flutter embedding's BinaryMessenger (see FlutterActivity). Messages are method
 * calls rather than encoded bytes: a caller that plays Dart's part sends one to a named channel
 * and gets back what the channel's handler answered.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The answer to a method call that the handler does not implement. */
    Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Returns the handler's success value, or NOT_IMPLEMENTED. */
    Object send(String channel, MethodCall call);
}
