/*
 * Converts between 8-bit data and a form with 7 bits per byte, where bit 7 is always clear. This
 * keeps packet data apart from header bytes, which have their high bit set. Bits are read lowest
 * first and packed lowest first. No state is held, so a new instance per packet works the same.
 */
package com.solrodor.devices;

import java.util.ArrayList;

public class SparkProtocol {

    /**
     * The output has 8n/7 + 1 bytes, rounded down, and a new byte is added at each 7-bit boundary
     * even after the last bit. So 7 input bytes give 9 bytes, the last one zero, and empty input
     * gives {0x00}.
     */
    public byte[] encode(byte[] unencodedBytes) {
        int totalBytes = unencodedBytes.length;
        ArrayList<Byte> encodedBytes = new ArrayList<>();
        encodedBytes.add((byte)0x00);

        int byteNumber = 0;
        byte outputBitIndex = 0;

        for (int byteIndex = 0; byteIndex < totalBytes; ++byteIndex) {
            for (int bitIndex = 0; bitIndex < 8; ++bitIndex) {
                // Sign extension of a negative byte does not change bits 0-7, so 0x80 still gives
                // 1 at bitIndex 7.
                byte bit = (byte) (unencodedBytes[byteIndex] >> bitIndex & 1);

                byte value = (byte)(encodedBytes.get(byteNumber) | (bit << outputBitIndex));
                outputBitIndex += 1;
                encodedBytes.set(byteNumber, value);

                if (outputBitIndex == 7) {
                    outputBitIndex = 0;
                    byteNumber += 1;
                    encodedBytes.add((byte)0x00);
                }

            }

        }

        return byte2byte(encodedBytes);
    }

    /**
     * Reads only bits 0-6 of each byte and returns 7n/8 + 1 bytes, rounded down. Three encoded
     * bytes decode to three bytes, so a round trip can add a trailing zero byte. Empty input gives
     * {0x00}.
     */
    public byte[] decode(byte[] encodedBytes) {
        int totalBytes = encodedBytes.length;
        ArrayList<Byte> decodedBytes = new ArrayList<>();
        decodedBytes.add((byte)0x00);

        int byteNumber = 0;
        byte outputBitIndex = 0;

        for (int byteIndex = 0; byteIndex < totalBytes; ++byteIndex) {
            for (int bitIndex = 0; bitIndex < 7; ++bitIndex) {
                byte bit = (byte) (encodedBytes[byteIndex] >> bitIndex & 1);

                byte value = (byte)(decodedBytes.get(byteNumber) | (bit << outputBitIndex));
                outputBitIndex += 1;
                decodedBytes.set(byteNumber, value);

                if (outputBitIndex == 8) {
                    outputBitIndex = 0;
                    byteNumber += 1;
                    decodedBytes.add((byte)0x00);
                }

            }

        }

        return byte2byte(decodedBytes);
    }

    private byte[] byte2byte(ArrayList<Byte> bytes) {
        byte[] bytesOut = new byte[bytes.size()];
        for (int index = 0; index < bytesOut.length; index++) {
            bytesOut[index] = bytes.get(index);
        }
        return bytesOut;
    }

    // Duration of one history step block in seconds
    static final int STEP_BLOCK_DURATION = 5 * 60;

}
