/*
 * Splits an int into a new four-byte array, with the most significant byte at index 0.
 */
package util.bytes;

/**
 * int的字节转换工具
 */
public class IntByteConverter {

    /**
     * 将int转换为大字节序的byte数组
     */
    public static byte[] toBytes(int v) {
        byte[] b = new byte[4];
        // For negative v the remainder can be negative, but the byte cast still keeps the low
        // eight bits; -1 gives 0xFF in every slot.
        b[3] = (byte) (v % 256);
        b[2] = (byte) ((v >> 8) % 256);
        b[1] = (byte) ((v >> 16) % 256);
        b[0] = (byte) ((v >> 24) % 256);
        return b;
    }
}
