// Stand-in for Minecraft's PacketByteBuf: the game's var-int, string and array codings over a netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public class_2540 method_53002(int value) {
        buf.writeInt(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public int readInt() {
        return buf.readInt();
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] method_10803(int maxLength) {
        int length = method_10816();
        if (length < 0 || length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        // Only the character count is checked here, while Minecraft's PacketByteBuf also rejects
        // strings whose UTF-8 form is longer than three bytes per allowed character.
        return method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    public String method_10800(int maxLength) {
        String value = new String(method_10803(maxLength * 3), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    /** Appends what is left to read of another buffer. */
    public void writeBytes(class_2540 other) {
        // The other buffer's reader index stays put here, whereas netty's writeBytes(ByteBuf),
        // which PacketByteBuf passes through to, advances it past the copied bytes.
        buf.writeBytes(other.buf, other.buf.readerIndex(), other.buf.readableBytes());
    }

    /** The readable bytes, for the connection to carry. */
    public byte[] toBytes() {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }
}
