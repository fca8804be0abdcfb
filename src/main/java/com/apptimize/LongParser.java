/*
 * Parses a response as a signed decimal long; non-numeric or out-of-range text throws
 * NumberFormatException.
 */
package com.apptimize;

final class LongParser implements StringParser<Long> {
    @Override
    public Long parse(String response) {
        return Long.parseLong(response);
    }
}
