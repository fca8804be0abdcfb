/*
 * Holds one experiment variant as an immutable value: its ids and names, cycle and phase,
 * enrollment time, the flags it sets and optional SDK settings. It serves as a Treatment through
 * its experiment id, treatment name and flags, and as a leaf TreeNode whose matches hands the
 * variant itself to the criteria. toJson and fromJson turn it into and out of a JSONObject, with
 * fromJson building the flags and settings through their own readers.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of an experiment: the unit a user is enrolled in, with the values it gives to variables and code blocks.
 * It is a leaf of the experiment tree, and the scope a tree visitor pushes when it reaches the variant.
 */
public class Experiment3 extends Scope implements Treatment, TreeNode {
    private final Long id;
    private final Long experimentId;
    private final String experimentName;
    private final String variantName;
    private final String groupName;
    private final int cycle;
    private final int phase;
    private final Long enrolledTime;
    private final List<Flags> flags;
    private final SdkSettings settings;

    /**
     * @param id             the variant id
     * @param experimentId   the id of the experiment the variant belongs to
     * @param experimentName the experiment's name
     * @param variantName    the variant's name
     * @param groupName      name of the experiment group that takes the experiment over when a winner is chosen
     * @param cycle          the experiment's cycle (it restarts with a new one)
     * @param phase          the experiment's phase, -1 for none
     * @param enrolledTime   when the user was enrolled, ms (null if unknown)
     * @param flags          the values the variant sets
     * @param settings       the SDK settings the variant gives its users (null: none)
     */
    public Experiment3(Long id, Long experimentId, String experimentName, String variantName, String groupName,
                       int cycle, int phase, Long enrolledTime, List<Flags> flags, SdkSettings settings) {
        super(null);
        this.id = id;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.variantName = variantName;
        this.groupName = groupName;
        this.cycle = cycle;
        this.phase = phase;
        this.enrolledTime = enrolledTime;
        // Copies the list so later changes by the caller do not reach the variant, turns null into
        // an empty list so getFlags never returns null, and wraps it so callers cannot change it.
        this.flags = Collections.unmodifiableList(new ArrayList<Flags>(flags != null ? flags : Collections.<Flags>emptyList()));
        this.settings = settings;
    }

    /** The variant id. */
    public Long getId() {
        return id;
    }

    @Override
    public Long getExperimentId() {
        return experimentId;
    }

    /** The experiment's identity across configs. */
    public String getKey() {
        // The id as text; a null experiment id gives the string "null" rather than null.
        return String.valueOf(experimentId);
    }

    public String getExperimentName() {
        return experimentName;
    }

    /** The name it is logged under: the experiment's and the variant's. */
    public String getName() {
        return experimentName + "" + variantName;
    }

    public String getVariantName() {
        return variantName;
    }

    @Override
    public String getTreatmentName() {
        return variantName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getCycle() {
        return cycle;
    }

    public int getPhase() {
        return phase;
    }

    public Long getEnrolledTime() {
        return enrolledTime;
    }

    @Override
    public List<Flags> getFlags() {
        return flags;
    }

    /** The SDK settings the variant gives its users, or null. */
    public SdkSettings getSettings() {
        return settings;
    }

    /** A variant is a leaf of the experiment tree. */
    @Override
    public List<TreeNode> getChildren() {
        // The shared empty list cannot be changed, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public boolean matches(Criteria criteria) {
        // Passing this lets the criteria decide on the variant itself; the result is whatever the
        // criteria answers.
        return criteria.test(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", id);
        json.put("", experimentId);
        json.put("", experimentName);
        json.put("", variantName);
        json.put("", groupName);
        json.put("", cycle);
        json.put("", phase);
        json.put("", enrolledTime);
        json.put("", Flags.toJsonArray(flags));
        // A variant without settings puts null, which JSONObject.put takes as removing the entry.
        json.put("", settings != null ? settings.toJson() : null);
        return json;
    }

    public static Experiment3 fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        // optJSONArray yields null when the entry is missing or not an array, and listFromJson
        // receives that as is.
        List<Flags> flags = Flags.listFromJson(json.optJSONArray(""), context);
        JSONObject settings = json.optJSONObject("");
        // Missing strings fall back to null, the cycle to 0 through optInt, and the phase to -1,
        // the value for no phase.
        return new Experiment3(optLong(json), optLong(json), json.optString("", null), json.optString("", null),
                json.optString("", null), json.optInt(""), json.optInt("", -1), optLong(json), flags,
                settings != null ? SdkSettings.fromJson(settings) : null);
    }

    /**
     * Returns null both when the entry is absent and when it holds JSON null, so a missing id
     * stays apart from a real 0; otherwise optLong converts the value.
     */
    static Long optLong(JSONObject json) {
        return json.has("") && !json.isNull("") ? json.optLong("") : null;
    }
}
