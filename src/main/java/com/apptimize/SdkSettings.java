/*
 * Holds a set of SDK settings: four timeouts, four string lists, a header map, a feature list and
 * a map of key URLs. fromJson reads them from a JSONObject, the constructor copies every
 * collection into an unmodifiable one and hashes the four lists, and toJson writes the non-null
 * values back. Every JSON key and toString label comes from the strings table, which is built at
 * class initialization by passing each constant through toChars and then unscramble.
 * getPermissions turns the feature list into a set of EventData values using featureMap, and
 * isDefault compares the list hash with that of DEFAULT.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances do not change once built: every field is final and every collection is held as an
 * unmodifiable copy.
 */
public class SdkSettings implements Serializable {

    /**
     * Log tag used when getPermissions meets an unknown feature name.
     */
    private static final String tag = SdkSettings.class.getSimpleName();

    // Scrambled string constants, decoded at class initialization.
    private static final String[] strings = new String[]{
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
            unscramble(toChars(""))};

    // The whitelist.
    static final List<String> defaultWhitelist = Collections.unmodifiableList(Collections.singletonList(unscramble(toChars(""))));
    // The blacklist.
    static final List<String> defaultBlacklist = Collections.unmodifiableList(Collections.singletonList(unscramble(toChars(""))));
    // The tags.
    static final List<String> defaultTags = Collections.unmodifiableList(Collections.singletonList(unscramble(toChars(""))));
    // The excluded tags.
    static final List<String> defaultExcludedTags = Collections.unmodifiableList(Collections.singletonList(unscramble(toChars(""))));
    // The headers:
    static final Map<String, String> defaultHeaders = Collections.unmodifiableMap(Collections.singletonMap(unscramble(toChars("")), unscramble(toChars(""))));
    // The default settings.
    public static final SdkSettings DEFAULT = new SdkSettings(
            600000L,        // 10 minutes.
            86400000L,      // 1 day.
            120000L,        // 2 minutes.
            7200000L,       // 2 hours.
            defaultWhitelist,
            defaultBlacklist,
            defaultTags,
            defaultExcludedTags,
            defaultHeaders,
            new ArrayList<String>(),
            new HashMap<String, String>());
    // The settings in effect: DEFAULT until the server's settings arrive and their owner sets them.
    static volatile SdkSettings current = DEFAULT;
    // The settings with null timeouts and features.
    public static final SdkSettings EMPTY = new SdkSettings(
            null,
            null,
            null,
            null,
            defaultWhitelist,
            defaultBlacklist,
            defaultTags,
            defaultExcludedTags,
            defaultHeaders,
            null,
            null);


    /**
     * A null timeout means unset; fromJson turns both a missing key and a zero value into null.
     */
    final Long sleepTimeoutMs;
    final Long refreshIntervalMs;
    final Long retryDelayMs;
    final Long expiryMs;
    /**
     * Each list is null when its key was absent from the JSON, and empty when the JSON array was
     * empty.
     */
    final List<String> whitelist;
    final List<String> blacklist;
    final List<String> tags;
    final List<String> excludedTags;
    final Map<String, String> headers;
    /**
     * Null and empty mean different things here: getPermissions grants every feature for null but
     * none for an empty list.
     */
    final List<String> features;
    /**
     * Never null, because the constructor replaces null with an empty map.
     */
    final Map<String, String> keyUrls;

    /**
     * Covers only the four lists, not the timeouts, headers, features or key URLs.
     */
    private final String hash;

    SdkSettings(Long sleepTimeoutMs, Long refreshIntervalMs, Long retryDelayMs, Long expiryMs, List<String> whitelist, List<String> blacklist, List<String> tags, List<String> excludedTags, Map<String, String> headers, List<String> features, Map<String, String> keyUrls) {
        this.sleepTimeoutMs = sleepTimeoutMs;
        this.refreshIntervalMs = refreshIntervalMs;
        this.retryDelayMs = retryDelayMs;
        this.expiryMs = expiryMs;

        this.whitelist = copyList(whitelist);
        this.blacklist = copyList(blacklist);
        this.tags = copyList(tags);
        this.excludedTags = copyList(excludedTags);
        this.headers = copyMap(headers);

        // Hashes the caller's lists, which hold the same contents as the copies just made.
        // Settings that differ only in timeouts, headers or features therefore share a hash, so
        // isDefault treats them alike.
        this.hash = CryptoUtil.hashLists(whitelist, blacklist, tags, excludedTags);
        this.features = copyList(features);
        // Unlike the other collections, keyUrls becomes an empty map rather than null, so toJson
        // can call isEmpty on it without a null check.
        this.keyUrls = keyUrls == null ? Collections.<String, String>emptyMap() : copyMap(keyUrls);
    }

    /**
     * Copies first, so later changes to the caller's list cannot reach this object; null passes
     * through as null.
     */
    private static List<String> copyList(List<String> original) {
        if (original == null) {
            return null;
        }
        return Collections.unmodifiableList(new ArrayList<>(original));
    }

    private static Map<String, String> copyMap(Map<String, String> original) {
        if (original == null) {
            return null;
        }
        return Collections.unmodifiableMap(new HashMap<>(original));
    }

    // Permissions granted by each feature name.
    private static final Map<String, EventData[]> featureMap = new HashMap<>();

    static {
        // Each feature name grants one or more EventData values; getPermissions adds the whole
        // group when the name is listed.
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.e});
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.c});
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.j});
        // This name grants two values at once.
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.l, EventData.b});
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.i});
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.k});
        // This name grants three values.
        featureMap.put(unscramble(toChars("")), new EventData[]{EventData.o, EventData.h, EventData.a});
    }

    public static SdkSettings fromJson(JSONObject json) {
        // optLong gives 0 both for a missing key and for a value it cannot read as a number, so 0
        // is read as unset. For example, a value of 0 and an absent key both give a null sleep
        // timeout.
        Long sleepTimeoutMs = json.optLong(strings[9]);
        if (sleepTimeoutMs == 0) sleepTimeoutMs = null;
        Long refreshIntervalMs = json.optLong(strings[2]);
        if (refreshIntervalMs == 0) refreshIntervalMs = null;
        Long retryDelayMs = json.optLong(strings[7]);
        if (retryDelayMs == 0) retryDelayMs = null;
        Long expiryMs = json.optLong(strings[1]);
        if (expiryMs == 0) expiryMs = null;
        // A missing key gives null here, while an empty array gives an empty list.
        List<String> whitelist = readStringList(json, strings[4]);
        List<String> blacklist = readStringList(json, strings[6]);
        List<String> tags = readStringList(json, strings[5]);
        List<String> excludedTags = readStringList(json, strings[8]);
        List<String> features = readStringList(json, strings[3]);
        Map<String, String> headers = readMap(json, strings[0]);
        // A null result here becomes an empty map in the constructor.
        Map<String, String> keyUrls = readMap(json, "");

        return new SdkSettings(
                sleepTimeoutMs,
                refreshIntervalMs,
                retryDelayMs,
                expiryMs,
                whitelist,
                blacklist,
                tags,
                excludedTags,
                headers,
                features,
                keyUrls);
    }

    /**
     * SneakyThrows lets a checked exception from this method escape without a throws clause.
     */
    @SneakyThrows
    private static List<String> readStringList(JSONObject json, String key) {
        JSONArray jArray = json.optJSONArray(key);
        if (jArray != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jArray.length(); ++i) {
                String value = jArray.getString(i);
                // One null or empty element rejects the whole array by throwing, so a partly
                // filled list is never returned.
                if (value == null || "".equals(value)) {
                    throw new MissingKeyException(strings[10]);
                }
                list.add(value);
            }
            return list;
        }

        return null;
    }

    private static Map<String, String> readMap(JSONObject json, String key) {
        JSONObject jObject = json.optJSONObject(key);

        if (jObject != null) {
            return JsonMaps.toStringMap(jObject);
        }

        return null;
    }

    @SneakyThrows
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // Null fields are left out of the JSON rather than written as JSON null.
        if (sleepTimeoutMs != null) {
            json.put(strings[29], sleepTimeoutMs);
        }
        if (refreshIntervalMs != null) {
            json.put(strings[28], refreshIntervalMs);
        }
        if (retryDelayMs != null) {
            json.put(strings[24], retryDelayMs);
        }
        if (expiryMs != null) {
            json.put(strings[31], expiryMs);
        }
        if (whitelist != null) {
            JSONArray jArray = new JSONArray();
            for (String s : whitelist) {
                jArray.put(s);
            }
            json.put(strings[32], jArray);
        }
        if (blacklist != null) {
            JSONArray jArray = new JSONArray();
            for (String s : blacklist) {
                jArray.put(s);
            }
            json.put(strings[26], jArray);
        }
        if (tags != null) {
            JSONArray jArray = new JSONArray();
            for (String s : tags) {
                jArray.put(s);
            }
            json.put(strings[30], jArray);
        }
        if (excludedTags != null) {
            JSONArray jArray = new JSONArray();
            for (String s : excludedTags) {
                jArray.put(s);
            }
            json.put(strings[23], jArray);
        }
        if (headers != null) {
            JSONObject jObject = new JSONObject();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                jObject.put(entry.getKey(), entry.getValue());
            }
            json.put(strings[27], jObject);
        }
        if (features != null) {
            // Unlike the other lists, features goes straight into the JSONArray constructor.
            json.put(strings[25], new JSONArray(features));
        }
        // An empty keyUrls map is left out, so a null map that the constructor turned into an
        // empty one writes nothing.
        if (!keyUrls.isEmpty()) {
            json.put("", new JSONObject(keyUrls));
        }

        return json;
    }

    public Long getSleepTimeoutMs() {
        return sleepTimeoutMs;
    }

    public Long getRefreshIntervalMs() {
        return refreshIntervalMs;
    }

    public Long getRetryDelayMs() {
        return retryDelayMs;
    }

    public Long getExpiryMs() {
        return expiryMs;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getExcludedTags() {
        return excludedTags;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The URL template of each key that targeting rules fetch (Condition.getKeys); empty when there are none. */
    public Map<String, String> getKeyUrls() {
        return keyUrls;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Compares only the list hashes, so settings with DEFAULT's four lists count as default
     * whatever their timeouts, headers or features.
     */
    public boolean isDefault() {
        return getHash().equals(DEFAULT.getHash());
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof SdkSettings))
            return false;

        SdkSettings that = (SdkSettings) obj;

        // Timeouts use Objects.equals, and collections use Equality.areEqual; features is read
        // from the field directly since it has no getter.
        return Objects.equals(this.sleepTimeoutMs, that.getSleepTimeoutMs())  // Both null or both not null and equal.
                && Objects.equals(this.refreshIntervalMs, that.getRefreshIntervalMs())
                && Objects.equals(this.retryDelayMs, that.getRetryDelayMs())
                && Objects.equals(this.expiryMs, that.getExpiryMs())
                && Equality.areEqual(this.whitelist, that.getWhitelist())
                && Equality.areEqual(this.blacklist, that.getBlacklist())
                && Equality.areEqual(this.tags, that.getTags())
                && Equality.areEqual(this.excludedTags, that.getExcludedTags())
                && Equality.areEqual(this.headers, that.getHeaders())
                && Equality.areEqual(this.keyUrls, that.getKeyUrls())
                && Equality.areEqual(this.features, that.features);
    }

    @Override
    public String toString() {
        return strings[17] + sleepTimeoutMs +
                strings[15] + refreshIntervalMs +
                strings[18] + retryDelayMs +
                strings[12] + expiryMs +
                strings[19] + whitelist +
                strings[16] + blacklist +
                strings[20] + tags +
                strings[11] + excludedTags +
                strings[14] + headers +
                strings[13] + features +
                "" + keyUrls +
                strings[21] + hash + '\'' +
                '}';
    }

    /**
     * Builds a new set on every call. With features holding one name that maps to two values, the
     * result has three elements: g plus those two, since no group in featureMap contains g.
     */
    public Set<EventData> getPermissions() {
        final Set<EventData> perms = new HashSet<>();
        // g is granted in every case, even when features is an empty list.
        perms.add(EventData.g);
        if (features == null) {
            // A null feature list (as in EMPTY) grants every value from every group.
            for (EventData[] group : featureMap.values()) {
                perms.addAll(Arrays.asList(group));
            }
        } else {
            for (String key : features) {
                EventData[] perm = featureMap.get(key);
                if (perm == null) {
                    // An unknown feature name is logged and skipped; it does not stop the names
                    // after it.
                    Log.warn(tag, strings[22] + key);
                } else {
                    perms.addAll(Arrays.asList(perm));
                }
            }
        }
        return perms;
    }

    // First step of decoding a scrambled string: a single character gets an extra XOR.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // unscramble later XORs index 0 with 45, so a one-character string ends up XORed with
            // 45 ^ 2 = 47.
            chars[0] ^= 2;
        }
        return chars;
    }

    // XORs every character with a five-step repeating key.
    private static String unscramble(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2 and
            // key 68, while index 9 gives 4 and falls to the default key 2.
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 2;
                    break;
            }
            // XOR with the same key undoes itself, so running this loop twice on a string gives
            // that string back.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the JVM's canonical instance of the string.
        return new String(chars).intern();
    }
}
