/*
 * Keeps the stored experiment config together with where and when it came from: the URL hash and
 * ETag that ExperimentFetcher reuses for conditional downloads, the download times, and the app
 * and OS versions at storage. The with* methods and getForcedIds copy rather than share, so an
 * instance never changes after construction. toJson and fromJson move it to and from storage,
 * fromJson requiring the experiments and building them as an ExperimentsContainer.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded experiment config as it is stored: the experiments, where and when they came from, and the variant
 * ids forced for QA. Immutable; the with* methods return changed copies.
 */
public class ExperimentState2 {
    private final String appVersion;
    private final String urlsHash;
    private final String etag;
    private final long updateTime;
    private final long updateRealtime;
    private final ExperimentsBase data;
    private final Set<Long> forcedIds;
    private final String sdkVersion;
    private final boolean processed;

    /**
     * @param appVersion     version of the app that stored the config
     * @param urlsHash       hash of the config URLs it was downloaded from
     * @param etag           the server's tag of the download (may be null)
     * @param updateTime     wall-clock time of the download, ms
     * @param updateRealtime time since boot at the download, ms
     * @param data           the experiments
     * @param forcedIds      variant ids forced for QA
     * @param sdkVersion     the device's OS version when the config was stored
     * @param processed      whether the config was evaluated when it was stored
     */
    public ExperimentState2(String appVersion, String urlsHash, String etag, long updateTime, long updateRealtime,
                            ExperimentsBase data, Set<Long> forcedIds, String sdkVersion, boolean processed) {
        this.appVersion = appVersion;
        this.urlsHash = urlsHash;
        this.etag = etag;
        this.updateTime = updateTime;
        this.updateRealtime = updateRealtime;
        this.data = data;
        // Copies the ids so the caller's set can change afterwards without effect, and turns null
        // into an empty set so toJson and getForcedIds never meet null.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<Long>(forcedIds != null ? forcedIds : Collections.<Long>emptySet()));
        this.sdkVersion = sdkVersion;
        this.processed = processed;
    }

    public String getUrlsHash() {
        return urlsHash;
    }

    public String getEtag() {
        return etag;
    }

    /** Wall-clock time of the download, ms. */
    public Long getUpdateTime() {
        // Boxes the primitive time, so the result is never null; a state read without a time holds
        // 0.
        return updateTime;
    }

    public ExperimentsBase getData() {
        return data;
    }

    /** The forced variant ids, as a copy the caller may change. */
    public Set<Long> getForcedIds() {
        return new HashSet<Long>(forcedIds);
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /** A copy with other forced variant ids. */
    public ExperimentState2 withForcedIds(Set<Long> ids) {
        // Everything but the ids is shared with this instance; the constructor copies the new set,
        // and a null one gives no forced ids.
        return new ExperimentState2(appVersion, urlsHash, etag, updateTime, updateRealtime, data, ids, sdkVersion, processed);
    }

    /** A copy stamped with other times. */
    public ExperimentState2 withTimes(long time, long realtime) {
        // Keeps the ETag and URL hash, so a restamped state still allows a conditional download.
        return new ExperimentState2(appVersion, urlsHash, etag, time, realtime, data, forcedIds, sdkVersion, processed);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", appVersion);
        json.put("", urlsHash);
        json.put("", etag);
        json.put("", updateTime);
        json.put("", updateRealtime);
        // A null data object is passed to put as null, which JSONObject takes as removing the
        // entry.
        json.put("", data != null ? data.toJson() : null);
        JSONArray ids = new JSONArray();
        // Set order is unspecified, so the ids may come out in a different order between writes.
        for (Long id : forcedIds) {
            ids.put(id);
        }
        json.put("", ids);
        json.put("", sdkVersion);
        json.put("", processed);
        return json;
    }

    public static ExperimentState2 fromJson(JSONObject json, RuntimeContext context) throws JSONException, MissingKeyException {
        JSONObject dataJson = json.optJSONObject("");
        if (dataJson == null) {
            // Reading fails instead of yielding a state with no experiments.
            throw new MissingKeyException("");
        }
        ExperimentsContainer data = ExperimentsContainer.fromJson(dataJson, context);
        Set<Long> ids = new HashSet<Long>();
        JSONArray idsJson = json.optJSONArray("");
        if (idsJson != null) {
            for (int i = 0; i < idsJson.length(); i++) {
                // getLong throws JSONException for an entry that cannot be read as a number, which
                // ends the whole read.
                ids.add(idsJson.getLong(i));
            }
        }
        // Missing strings fall back to null, missing times to 0 and the processed flag to false.
        return new ExperimentState2(json.optString("", null), json.optString("", null), json.optString("", null),
                json.optLong(""), json.optLong(""), data, ids, json.optString("", null), json.optBoolean(""));
    }
}
