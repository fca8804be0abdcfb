/*
 * Builds the standard Base64 alphabet and a 128-entry reverse table once, at class load. It then
 * converts between groups of up to three bytes and four-character blocks.
 */
package com.apptimize;

/**
 * The Base64 alphabet (RFC 4648, standard) and the block coders behind Base64OutputStream.
 */
final class Base64Codec {
    static final byte WHITE_SPACE = -5;
    static final byte PADDING = -1;
    static final byte INVALID = -9;
    private static final byte PAD = '=';

    private static final byte[] ALPHABET = new byte[64];
    private static final byte[] DECODABET = new byte[128];

    static {
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[index++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[index++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[index++] = (byte) c;
        }
        ALPHABET[index++] = '+';
        ALPHABET[index] = '/';
        // Every byte not set below decodes as INVALID; whitespace and '=' get marks of their own.
        java.util.Arrays.fill(DECODABET, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET[' '] = WHITE_SPACE;
        DECODABET['\t'] = WHITE_SPACE;
        DECODABET['\n'] = WHITE_SPACE;
        DECODABET['\r'] = WHITE_SPACE;
        DECODABET[PAD] = PADDING;
    }

    private Base64Codec() {
    }

    /** The decoding table: 6-bit value of each alphabet character, or one of the marks above. */
    static byte[] decodingTable(int options) {
        return DECODABET;
    }

    /** Encodes numSigBytes (1 to 3) of source into four characters in b4, padded with '='. */
    static byte[] encode3to4(byte[] b4, byte[] source, int numSigBytes, int options) {
        // Example: "Man" (0x4D 0x61 0x6E) gives bits 0x4D616E, whose 6-bit groups 19, 22, 5 and 46
        // encode as "TWFu". A single "M" gives 19 and 16 plus two pads, "TQ==".
        int bits = (source[0] & 0xff) << 16
                | (numSigBytes > 1 ? (source[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? source[2] & 0xff : 0);
        b4[0] = ALPHABET[bits >>> 18];
        b4[1] = ALPHABET[(bits >>> 12) & 0x3f];
        b4[2] = numSigBytes > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : PAD;
        b4[3] = numSigBytes > 2 ? ALPHABET[bits & 0x3f] : PAD;
        return b4;
    }

    /** Decodes four characters of source into destination; returns the number of bytes written. */
    static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        int bits = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            byte b = source[srcOffset + i];
            if (b == PAD) {
                break;
            }
            // The 0x7f mask keeps the index inside the 128-entry table. Each character fills the
            // next 6 bits from the top of a 24-bit value.
            bits |= (DECODABET[b & 0x7f] & 0x3f) << (18 - 6 * i);
            count++;
        }
        // Four characters give three bytes, and "TQ==" (two characters before the pad) gives one.
        // A block that opens with '=' gives -1 and writes nothing.
        int length = count - 1;
        for (int i = 0; i < length; i++) {
            destination[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return length;
    }
}
