/*
 * Parses a bucketing setup from JSON, writes it back, and maps a user or dispatch identifier to a
 * repeatable bucket number. fromJson reads the hash filter and variant arrays and the targeting
 * and segment scopes from one object, and toJson writes them back the same way. bucket runs each
 * filter, in list order, through an inner digest and chains those digests into an outer one, then
 * takes a 30-bit number from the outer result. Every literal comes by index from a table that the
 * static block fills once.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class BucketingConfig implements ConditionProvider, TreeNode {
    private static final String className = BucketingConfig.class.getSimpleName();
    /**
     * Applied in list order by hashFilters, so the order changes the bucket; an empty list makes
     * bucket return null.
     */
    private final List<HashFilter> filters;
    private final Scope targeting;
    private final SegmentScope segments;
    private final List<Variant> variants;
    /**
     * Filled by the static block before any other static use; each literal in the class is read
     * from it by a fixed index.
     */
    private static final String[] strings;

    private BucketingConfig(List<HashFilter> filters, Scope targeting, SegmentScope segments, List<Variant> variants) {
        // Only unmodifiable views are stored, so code holding this object can't change its filter
        // or variant lists through these fields.
        this.filters = Collections.unmodifiableList(filters);
        this.targeting = targeting;
        this.segments = segments;
        this.variants = Collections.unmodifiableList(variants);
    }

    @SneakyThrows
    public static BucketingConfig fromJson(JSONObject json, RuntimeContext context) {
        List<HashFilter> filters = new ArrayList();
        // A missing filters array leaves the list empty, which later makes bucket return null; an
        // element that isn't a JSON object ends parsing with an exception.
        JSONArray jsonFilters = json.optJSONArray(strings[16]);
        int i;
        if (jsonFilters != null) {
            i = 0;

            while(i < jsonFilters.length()) {
                filters.add(HashFilter.fromJson(jsonFilters.getJSONObject(i)));
                ++i;
            }
        }

        // Both scopes read their keys from the same top-level object, not from a nested one.
        Scope targeting = Scope.fromJson(json, context);
        SegmentScope segments = SegmentScope.fromJson(json, context);
        List<Variant> variants = new ArrayList();
        JSONArray jsonVariants = json.optJSONArray(strings[15]);
        if (jsonVariants != null) {
            i = 0;

            while(i < jsonVariants.length()) {
                variants.add(Variant.fromJson(jsonVariants.getJSONObject(i), context));
                ++i;
            }
        }

        return new BucketingConfig(filters, targeting, segments, variants);
    }

    @SneakyThrows
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        // Empty lists are left out; fromJson reads a missing array back as an empty list, so the
        // output round-trips.
        if (!this.filters.isEmpty()) {
            JSONArray jsonFilters = new JSONArray();
            Iterator iterator = this.filters.iterator();

            while(iterator.hasNext()) {
                HashFilter filter = (HashFilter)iterator.next();
                jsonFilters.put(filter.toJson());
            }

            result.put(strings[20], jsonFilters);
        }

        this.targeting.writeTo(result);
        this.segments.writeTo(result);
        if (!this.variants.isEmpty()) {
            JSONArray jsonVariants = new JSONArray();
            Iterator iterator = this.variants.iterator();

            while(iterator.hasNext()) {
                Variant variant = (Variant)iterator.next();
                jsonVariants.put(variant.toJson());
            }

            result.put(strings[19], jsonVariants);
        }

        return result;
    }

    /**
     * Returns a bucket from 0 to 1073741823, or null when there are no filters or hashing fails. A
     * non-null dispatchId takes priority and is hashed as encoded text under a fixed label;
     * otherwise userId must be an even-length hex string, and its decoded bytes are hashed.
     * Checked failures, bad hex and unknown filter types are logged and become null, not
     * exceptions.
     */
    public Integer bucket(String userId, String dispatchId) {
        if (this.filters.isEmpty()) {
            Log.debug(className, strings[13]);
            return null;
        } else {
            try {
                // A fresh outer digest is made on each call, because hashFilters feeds it and
                // digest() consumes it.
                MessageDigest messageDigest = MessageDigest.getInstance(strings[12]);
                String plain;
                if (dispatchId != null) {
                    plain = this.hashFilters(strings[5], dispatchId.getBytes(strings[11]), messageDigest);
                } else {
                    plain = this.hashFilters(userId, hexToBytes(userId), messageDigest);
                }

                // The bucket is built from the last four digest bytes, big-endian, kept to 30 bits.
                byte[] digest = messageDigest.digest();
                int offset = digest.length - 4;
                // Masking each byte with 255 stops sign extension. If the last bytes are DE AD BE
                // EF, the int is 0xDEADBEEF, and the mask below clears its top two bits, giving
                // 0x1EADBEEF (514703087).
                int hashed = (digest[offset + 3] & 255) << 0 | (digest[offset + 2] & 255) << 8 | (digest[offset + 1] & 255) << 16 | (digest[offset + 0] & 255) << 24;
                int result = hashed & 1073741823;
                Log.debug(className, strings[8] + plain + strings[6] + String.valueOf(result));
                return result;
            } catch (NoSuchAlgorithmException e) {
                Log.error(className, strings[10], e);
            } catch (UnsupportedEncodingException e) {
                Log.error(className, strings[9], e);
            } catch (IllegalArgumentException e) {
                Log.debug(className, strings[7] + e.getMessage());
            } catch (BucketingException e) {
                Log.debug(className, strings[14] + e.getMessage());
            }

            return null;
        }
    }

    /**
     * Chains one inner digest per filter into the outer digest and returns a readable trace for
     * the debug log. A prefix filter hashes its prefix text, and a user-id filter hashes
     * rawUserId; userId itself appears only in the trace. With filters [prefix, user id], the
     * outer digest receives H(prefix) and then H(raw id), so reordering the filters changes the
     * bucket.
     */
    private String hashFilters(String userId, byte[] rawUserId, MessageDigest messageDigest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, BucketingException {
        String plain = "";
        MessageDigest nested = MessageDigest.getInstance(strings[1]);
        Iterator iterator = this.filters.iterator();

        while(true) {
            while(iterator.hasNext()) {
                HashFilter filter = (HashFilter)iterator.next();
                if (filter instanceof PrefixHashFilter) {
                    PrefixHashFilter hash = (PrefixHashFilter)filter;
                    String prefix = hash.getPrefix();
                    nested.update(prefix.getBytes(strings[2]));
                    // digest() also resets the inner digest, so each filter's value is hashed
                    // alone and not mixed with earlier ones.
                    messageDigest.update(nested.digest());
                    plain = plain + prefix + strings[0];
                } else {
                    if (!(filter instanceof UserIdHashFilter)) {
                        // Any other filter subtype stops the whole bucketing; bucket catches this
                        // and returns null.
                        throw new BucketingException(strings[3] + filter);
                    }

                    nested.update(rawUserId);
                    messageDigest.update(nested.digest());
                    plain = plain + userId + strings[4];
                }
            }

            return plain;
        }
    }

    /**
     * Decodes pairs of hex digits, high digit first, in either case: "0aFf" gives the bytes 10 and
     * -1, since 15*16+15 = 255 casts to -1. An odd length or any non-hex character throws
     * IllegalArgumentException, which bucket turns into null.
     */
    private static byte[] hexToBytes(String s) {
        String str = s.replace("", "");
        int len = str.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException(strings[17] + s);
        } else {
            byte[] data = new byte[len / 2];

            for(int i = 0; i < len; i += 2) {
                int digit1 = hexValue(str.charAt(i));
                int digit2 = hexValue(str.charAt(i + 1));
                if (digit1 == -1 || digit2 == -1) {
                    throw new IllegalArgumentException(strings[18] + s);
                }

                data[i / 2] = (byte)(digit1 * 16 + digit2);
            }

            return data;
        }
    }

    private static int hexValue(char hex) {
        // Character.digit returns -1 for a char that isn't a base-16 digit, and hexToBytes checks
        // for that.
        return Character.digit(hex, 16);
    }

    @Override
    public List<Condition> getTargetingConditions() {
        return this.targeting.getConditions();
    }

    @Override
    public List<Condition> getSegmentConditions() {
        return this.segments.getConditions();
    }

    @Override
    public boolean matches(Criteria criteria) {
        return criteria.test(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns a fresh copy, so callers get a snapshot of the variants that they can't modify.
        return Collections.unmodifiableList(new ArrayList(this.variants));
    }

    static {
        // Decodes the XOR-obfuscated string table.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 47;
                        break;
                }
                // The key repeats every five characters and is picked by position modulo 5, so
                // position 7 takes the case-2 key; applying the same XOR again restores the input.
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
