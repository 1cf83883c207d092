// Stand-in for the Flutter engine's Android embedding (no registry serves it): a channel's
// messenger, here only the part that keeps each channel's handler. No codecs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
