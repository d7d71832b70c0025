// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not on Maven Central).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Sends binary messages to the Dart side and receives those Dart sends on named channels. */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
