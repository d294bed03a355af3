package com.solrodor.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Byte work for the Bluetooth band protocol. Multi-byte numbers are read with the first byte most
 * significant, and a date and time is six bytes: year - 2000, month (1-12), day, hour, minute, second.
 */
public class ByteHelpers {

    /** Two hex digits, e.g. "0x9f". */
    public static String stringByte(byte b) {
        return String.format("0x%02x", b & 0xff);
    }

    /** The bytes in hex, e.g. "[0x90 0x02]"; "null" for no array. */
    public static String stringBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            s.append(i == 0 ? "" : " ").append(stringByte(bytes[i]));
        }
        return s.append("]").toString();
    }

    /** The bytes as unsigned decimals, e.g. "[144 2]"; "null" for no array. */
    public static String stringBytesDecimal(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            s.append(i == 0 ? "" : " ").append(makeInt(bytes[i]));
        }
        return s.append("]").toString();
    }

    public static List<Byte> asList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /** The bytes from index from up to, not including, index to. */
    public static byte[] rangeFromList(List<Byte> list, int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            bytes[i - from] = list.get(i);
        }
        return bytes;
    }

    /** The byte read unsigned, 0 to 255. */
    public static int makeInt(byte b) {
        return b & 0xff;
    }

    /** Two bytes read as an unsigned 16-bit number. */
    public static int makeInt(byte high, byte low) {
        return (makeInt(high) << 8) | makeInt(low);
    }

    /** Four bytes read as a 32-bit number. */
    public static int makeInt(byte b3, byte b2, byte b1, byte b0) {
        return (makeInt(b3) << 24) | (makeInt(b2) << 16) | (makeInt(b1) << 8) | makeInt(b0);
    }

    /** The local date and time now. */
    public static byte[] encodeDateTimeNow() {
        Calendar now = Calendar.getInstance();
        return new byte[]{
                (byte) (now.get(Calendar.YEAR) - 2000),
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)};
    }
}
