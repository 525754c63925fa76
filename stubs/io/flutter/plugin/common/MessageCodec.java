// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (no encoding is done by the stand-in).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
