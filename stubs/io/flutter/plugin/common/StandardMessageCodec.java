// Stand-in for Flutter's StandardMessageCodec: binary encoding of null, booleans, numbers, strings, byte[], lists and maps.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTE_ARRAY = 8, LIST = 12, MAP = 13;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        byte[] bytes = stream.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return value;
    }

    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            stream.write(INT);
            writeLittleEndian(stream, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeLittleEndian(stream, (Long) value, 8);
        } else if (value instanceof Float || value instanceof Double) {
            stream.write(DOUBLE);
            while (stream.size() % 8 != 0) stream.write(0);
            writeLittleEndian(stream, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof CharSequence) {
            stream.write(STRING);
            writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof List) {
            stream.write(LIST);
            writeSize(stream, ((List<?>) value).size());
            for (Object item : (List<?>) value) writeValue(stream, item);
        } else if (value instanceof Map) {
            stream.write(MAP);
            writeSize(stream, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Typed arrays such as int[], long[] and double[] throw here, and so does BigInteger.
            // Flutter's codec encodes each of them under its own type byte.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return readValueOfType(buffer.get(), buffer);
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return buffer.getInt();
            case LONG: return buffer.getLong();
            case DOUBLE:
                while (buffer.position() % 8 != 0) buffer.get();
                return buffer.getDouble();
            case STRING: return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY: return readBytes(buffer);
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                return map;
            }
            // Type bytes that Flutter defines but this stub lacks, such as those for typed arrays,
            // are rejected here as corrupted instead of decoded.
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }

    protected static void writeSize(ByteArrayOutputStream stream, int size) {
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            writeLittleEndian(stream, size, 2);
        } else {
            stream.write(255);
            writeLittleEndian(stream, size, 4);
        }
    }

    protected static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
        writeSize(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    protected static int readSize(ByteBuffer buffer) {
        int value = buffer.get() & 0xff;
        if (value < 254) return value;
        return value == 254 ? buffer.getChar() : buffer.getInt();
    }

    protected static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }

    private static void writeLittleEndian(ByteArrayOutputStream stream, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++) stream.write((int) (value >>> (8 * i)) & 0xff);
    }
}
