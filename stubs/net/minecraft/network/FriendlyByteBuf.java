// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: VarInts, bounded UTF-8 strings and primitives over a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

/** Minecraft's packet encoding over a netty buffer: reads advance the reader index, writes append. */
public class FriendlyByteBuf {
    /** The default string bound, in characters. */
    private static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_VARINT_BYTES = 5;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Writes an int in 7-bit groups, low group first, the top bit of each byte meaning "more follows" (1 to 5 bytes). */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            this.source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        this.source.writeByte(value);
        return this;
    }

    /** Reads a VarInt; a DecoderException when it runs past 5 bytes. */
    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < MAX_VARINT_BYTES; i++) {
            byte b = this.source.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    /**
     * Writes the UTF-8 byte count as a VarInt, then the bytes. An EncoderException when the text has
     * more than {@code maxLength} characters or more than {@code maxLength * 3} bytes.
     */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        long maxBytes = maxBytes(maxLength);
        if (bytes.length > maxBytes) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    /**
     * Reads a string written by {@link #writeUtf(String, int)}. A DecoderException when the byte count
     * is negative, above {@code maxLength * 3} or past the readable bytes, or when the text has more
     * than {@code maxLength} characters.
     */
    public String readUtf(int maxLength) {
        long maxBytes = maxBytes(maxLength);
        int length = readVarInt();
        if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length > this.source.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got "
                    + this.source.readableBytes());
        }
        String text = this.source.toString(this.source.readerIndex(), length, StandardCharsets.UTF_8);
        this.source.skipBytes(length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    private static long maxBytes(int maxLength) {
        return (long) maxLength * 3;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        this.source.writeInt(value);
        return this;
    }

    public int readInt() {
        return this.source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        this.source.writeLong(value);
        return this;
    }

    public long readLong() {
        return this.source.readLong();
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }
}
