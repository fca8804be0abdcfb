package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link java.io.FilterOutputStream} that will either encode or decode Base64-encoded data
 * as it writes it out.
 */
public class Base64OutputStream extends FilterOutputStream {
    private boolean encode;
    private byte[] buffer;
    private int bufferLength;
    private int lineLength;
    private boolean breakLines;
    private byte[] outBuffer;

    private boolean suspended;
    private int position;
    private int options;
    private byte[] alphabet;

    private static final String[] messages;

    // Decodes the XOR-masked string table.
    static {
        String[] display = new String[2];
        String[] encoded = { "", "" };
        for (int dataIndex = 0; dataIndex < encoded.length; dataIndex++) {
            char[] characters = encoded[dataIndex].toCharArray();
            for (int index = 0; index < characters.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 112;
                        break;
                }
                characters[index] = (char) (characters[index] ^ key);
            }
            display[dataIndex] = new String(characters).intern();
        }
        messages = display;
    }

    /**
     * Constructs a {@link Base64OutputStream} in either ENCODE or DECODE mode.
     *
     * @param out     the <tt>OutputStream</tt> to which data will be written
     * @param options bit 1 selects encoding, bit 8 inserts line breaks
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean valArg = CodecFlags.enabled;
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;

        this.bufferLength = encode ? 3 : 4;
        this.buffer = new byte[bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        this.outBuffer = new byte[4];

        this.options = options;
        this.alphabet = Base64Codec.decodingTable(options);
        if (RuntimeFlags.enabled) {
            CodecFlags.enabled = valArg == false;
        }
    }

    /**
     * Writes the byte to the output stream after converting to/from Base64
     * notation. When encoding, bytes are buffered three at a time before the output
     * stream actually gets a write() call. When decoding, bytes are buffered four
     * at a time.
     *
     * @param theByte the byte to write
     */
    @Override
    public void write(int theByte) throws java.io.IOException {
        boolean valArg = CodecFlags.enabled;
        if (this.suspended)
        {
            this.out.write(theByte);
            return;
        } // end if: suspended

        if (this.encode) {
            this.buffer[this.position++] = (byte) theByte;
            if (this.position < this.bufferLength) {
                return;
            }
            this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.bufferLength, this.options));
            this.lineLength += 4;
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write('\n');
                this.lineLength = 0;
            } // end if: end of line

            this.position = 0;
            if (!valArg) {
                return;
            }
        }
        // Table values above WHITE_SPACE are alphabet characters, WHITE_SPACE marks a skipped character.
        if (this.alphabet[theByte & 0x7f] > Base64Codec.WHITE_SPACE) {
            this.buffer[this.position++] = (byte) theByte;
            if (this.position < this.bufferLength) {
                return;
            }
            int len = Base64Codec.decodeBlock(this.buffer, 0, this.outBuffer, 0, options);
            this.out.write(this.outBuffer, 0, len);

            this.position = 0;
            if (!valArg) {
                return;
            }
        }
        if (this.alphabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) {
            throw new java.io.IOException(messages[0]);
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var>
     * bytes are written.
     *
     * @param theBytes array from which to read bytes
     * @param off      offset for array
     * @param len      max number of bytes to read into array
     */
    @Override
    public void write(byte[] theBytes, int off, int len) throws java.io.IOException {
        boolean valArg = CodecFlags.enabled;
        if (this.suspended) {
            this.out.write(theBytes, off, len);
            return;
        }
        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (valArg) {
                break;
            }
        }   // end for: each byte written
    }   // end write

    /**
     * Pads the buffer without closing the stream.
     */
    public void flushBuffer() throws java.io.IOException {
        if (this.position > 0) {
            if (this.encode) {
                this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.position, this.options));
                this.position = 0;
                if (!CodecFlags.enabled) {
                    return;
                }
            }
            throw new IOException(messages[1]);
        }
    }   // end flush

    /**
     * Flushes and closes the stream.
     */
    @Override
    public void close() throws java.io.IOException {
        try {
            // 1. Ensure that pending characters are written
            flushBuffer();
        } finally {
            // 2. Actually close the stream
            // Base class both flushes and closes.
            super.close();
        }
        this.buffer = null;
        this.out = null;
    }   // end close

}
