/*
 * Stateless static helpers. Canonical serialization feeds Adler32 and CRC32, so equal content gets
 * equal checksums whatever the map or set order. The remaining methods mask text with a fixed key
 * and Base64-encode it, read a stream fully, and gzip text.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Checksums, digests, compression and stream helpers.
 */
final class CryptoUtil {
    /** Key of the diagnostics encryption. */
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    private CryptoUtil() {
    }

    /** Adler32 of the canonical form of a map: the same content gives the same value in every process. */
    static long mapChecksum(Map<?, ?> map) {
        // Example: {b=2, a=1.0} and {a=1, b=2.0} both serialize to {a=1;b=2;}, so they get the
        // same checksum.
        Adler32 checksum = new Adler32();
        update(checksum, canonical(map));
        return checksum.getValue();
    }

    static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /** Order-independent serialization: map keys and set elements sorted, integral numbers written as longs. */
    static byte[] canonical(Object value) {
        StringBuilder builder = new StringBuilder();
        appendCanonical(builder, value);
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendCanonical(StringBuilder builder, Object value) {
        if (value instanceof Map) {
            // Keys are turned into strings and sorted by the TreeMap, so the source map's
            // iteration order does not matter; a null key is written as null.
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            builder.append('{');
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                builder.append(entry.getKey()).append('=');
                appendCanonical(builder, entry.getValue());
                builder.append(';');
            }
            builder.append('}');
        } else if (value instanceof List) {
            builder.append('[');
            for (Object element : (List<?>) value) {
                appendCanonical(builder, element);
                builder.append(',');
            }
            builder.append(']');
        } else if (value instanceof Collection) {
            List<String> elements = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                StringBuilder part = new StringBuilder();
                appendCanonical(part, element);
                elements.add(part.toString());
            }
            Collections.sort(elements);
            builder.append('(').append(String.join(",", elements)).append(')');
        } else if (value instanceof Number) {
            // Whole finite values print as longs, so Integer 3 and Double 3.0 both give 3.
            // Fractions keep the double form, such as 2.5, and infinities print as Infinity.
            double number = ((Number) value).doubleValue();
            builder.append(number == Math.rint(number) && !Double.isInfinite(number)
                    ? String.valueOf((long) number) : String.valueOf(number));
        } else {
            // Anything else, strings included, goes through StringBuilder.append, so a null value
            // prints as null.
            builder.append(value);
        }
    }

    /** Stable hex digest of string lists. */
    @SafeVarargs
    static String hashLists(List<String>... lists) {
        // Both checksums run over the canonical bytes of each list in turn, so the order of the
        // lists changes the result.
        CRC32 crc = new CRC32();
        Adler32 adler = new Adler32();
        for (List<String> list : lists) {
            byte[] bytes = canonical(list);
            crc.update(bytes, 0, bytes.length);
            update(adler, bytes);
        }
        // Each checksum is printed in hex without zero padding, so the length of the result
        // varies, up to 16 digits.
        return Long.toHexString(crc.getValue()) + Long.toHexString(adler.getValue());
    }

    /** Diagnostics details, masked with the key and Base64-encoded. */
    static String encryptWithKey(String details) {
        // Each byte is XORed with the key byte at its position modulo the key length, and the
        // bytes are then Base64-encoded. The length test in the loop condition keeps the modulo
        // from dividing by zero.
        byte[] bytes = details.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; KEY.length > 0 && i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies 8 KiB at a time until read returns -1. The stream is left open for the caller to
        // close.
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Gzip of the UTF-8 bytes of the text. */
    static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream first, which writes its trailer; the buffer is
        // read only after that, because reading it earlier would give incomplete output.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
