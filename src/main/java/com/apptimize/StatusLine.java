package com.apptimize;

import java.net.ProtocolException;

/** A parsed response status line: a numeric code and an optional reason phrase. */
public final class StatusLine {

    public final int statusCode;
    public final String reasonPhrase;

    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a status line into its three-digit code and the reason phrase that may follow it.
     * Returns null for a null line and throws {@link ProtocolException} for a malformed one.
     */
    public static StatusLine parse(String statusLine) {
        if (statusLine == null) return null;

        int codeStart;
        if (statusLine.startsWith(STRINGS[3])) {
            // This prefix must be followed by a space at index 8
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw sneakyThrow(new ProtocolException(STRINGS[2] + statusLine));
            }
            codeStart = 9;
        } else if (statusLine.startsWith(STRINGS[0])) {
            codeStart = 4;
        } else {
            throw sneakyThrow(new ProtocolException(STRINGS[5] + statusLine));
        }

        if (statusLine.length() < codeStart + 3) {
            throw sneakyThrow(new ProtocolException(STRINGS[4] + statusLine));
        }

        int code;
        try {
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ProtocolException(STRINGS[1] + statusLine));
        }

        String reason = "";
        if (statusLine.length() > codeStart + 3) {
            if (statusLine.charAt(codeStart + 3) != ' ') {
                throw sneakyThrow(new ProtocolException(STRINGS[6] + statusLine));
            }
            reason = statusLine.substring(codeStart + 4);
        }

        return new StatusLine(code, reason);
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        if (reasonPhrase != null) result.append(' ').append(reasonPhrase);
        return result.toString();
    }

    // Decodes a string constant XOR-ed with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
