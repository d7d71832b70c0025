// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the Flutter embedding is not on Maven Central).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Turns messages into bytes and back. An encoded message's length is its buffer's position. */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
