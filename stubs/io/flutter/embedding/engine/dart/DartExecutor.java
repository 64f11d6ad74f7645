// Stand-in for Flutter's DartExecutor: the engine's binary messenger, in-process, one handler per channel.
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        // The handler registered here gets the message on the calling thread before send returns.
        // In Flutter, send goes to the Dart side, and these handlers receive only Dart's messages.
        BinaryMessageHandler handler;
        synchronized (handlers) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            if (callback != null) callback.reply(null);
            return;
        }
        handler.onMessage(copy(message), reply -> {
            if (callback != null) callback.reply(copy(reply));
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        synchronized (handlers) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }
    }

    /** A sent buffer holds its bytes before position (as codecs leave it), or is already flipped. */
    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) return null;
        ByteBuffer src = buffer.duplicate();
        if (src.position() > 0) src.flip();
        ByteBuffer out = ByteBuffer.allocateDirect(src.remaining());
        out.put(src);
        out.flip();
        return out;
    }
}
