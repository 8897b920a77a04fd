/* Stand-in for Minecraft's FriendlyByteBuf: a packet's bytes, written or read in order. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteBuffer read;

    /** An empty buffer to write a packet into. */
    public FriendlyByteBuf() {
        this.read = null;
    }

    /** A received packet to read. */
    public FriendlyByteBuf(byte[] packet) {
        this.read = ByteBuffer.wrap(packet);
    }

    public void writeInt(int value) {
        written.writeBytes(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    public int readInt() {
        return read.getInt();
    }

    /** The string's UTF-8 length, then its bytes. */
    public void writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        written.writeBytes(bytes);
    }

    public String readUtf() {
        byte[] bytes = new byte[readInt()];
        read.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }
}
