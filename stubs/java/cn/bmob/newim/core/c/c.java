/*
 * Stand-in for the IM SDK's carry cache: the bytes of an unfinished packet kept between two
 * chunks of the stream, their count and the packet length once known (0 = not read yet).
 */
package cn.bmob.newim.core.c;

public final class c {

    private int length;
    private int count;
    private byte[] bytes = new byte[0];

    public int a() {
        return length;
    }

    public void a(int length) {
        this.length = length;
    }

    public int b() {
        return count;
    }

    public void b(int count) {
        this.count = count;
    }

    public byte[] c() {
        return bytes;
    }

    public void a(byte[] bytes) {
        this.bytes = bytes;
    }

    public void d() {
        length = 0;
        count = 0;
        bytes = new byte[0];
    }
}
