/*
 * Stand-in for the IM SDK's byte helper: big-endian ints and the packet frame
 * (4-byte length, then 2-byte version, 4-byte type, 4-byte id and the payload).
 */
package cn.bmob.newim.core.b;

import java.nio.ByteBuffer;

public final class b {

    /** The big-endian int of four bytes. */
    public static int a(byte[] four) {
        return ByteBuffer.wrap(four).getInt();
    }

    /** A whole packet (version 1) with its length prefix. */
    public static byte[] a(int type, int id, byte[] payload) {
        return ByteBuffer.allocate(14 + payload.length).putInt(10 + payload.length).putShort((short) 1)
                .putInt(type).putInt(id).put(payload).array();
    }
}
