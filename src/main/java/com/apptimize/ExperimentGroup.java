/*
 * Holds an instant update or a chosen winner as an immutable value that sets flags when its
 * conditions hold. It is a Treatment with no experiment id and a leaf TreeNode that hands itself
 * to the criteria. toJson writes its own fields, lets the inherited writeTo add to the same
 * object, then adds the flags; fromJson reads them back, taking the conditions from
 * Scope.readConditions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values set outside of any enrollment: an instant update, or the winner chosen for an experiment. The group applies
 * to users its conditions match; of the groups that share an exclusive group name, only the first that applies is
 * used. As a scope it is measured when all its conditions hold.
 */
public class ExperimentGroup extends ConditionalScope implements Treatment, TreeNode {
    private final String name;
    private final String value;
    private final String experimentName;
    private final String treatmentName;
    private final Boolean winner;
    private final String winnerValue;
    private final Boolean exclusive;
    private final String exclusiveGroupName;
    private final List<Flags> flags;

    /**
     * @param name               the group's name
     * @param value              the group's value (the instant update's or the exclusive group's)
     * @param experimentName     name of the experiment it comes from
     * @param treatmentName      name of the treatment it applies
     * @param winner             true for a winner, false for an instant update
     * @param winnerValue        the winner's value
     * @param exclusive          true when it belongs to an exclusive group
     * @param exclusiveGroupName name of that exclusive group
     * @param conditions         conditions that must all match for the group to apply (null: none)
     * @param flags              the values it sets and the results it stands for
     */
    public ExperimentGroup(String name, String value, String experimentName, String treatmentName, Boolean winner,
                           String winnerValue, Boolean exclusive, String exclusiveGroupName, List<Condition> conditions,
                           List<Flags> flags) {
        super(null, conditions);
        this.name = name;
        this.value = value;
        this.experimentName = experimentName;
        this.treatmentName = treatmentName;
        // A null winner or exclusive flag is stored as false, so isWinner and isExclusive never
        // return null.
        this.winner = winner != null ? winner : Boolean.FALSE;
        this.winnerValue = winnerValue;
        this.exclusive = exclusive != null ? exclusive : Boolean.FALSE;
        this.exclusiveGroupName = exclusiveGroupName;
        // Unlike a variant, a null flag list stays null here and getFlags then returns null, so
        // callers must check for it.
        this.flags = flags != null ? Collections.unmodifiableList(new ArrayList<Flags>(flags)) : null;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getExperimentName() {
        return experimentName;
    }

    @Override
    public String getTreatmentName() {
        return treatmentName;
    }

    /** Groups belong to no experiment. */
    @Override
    public Long getExperimentId() {
        return null;
    }

    public Boolean isWinner() {
        return winner;
    }

    public String getWinnerValue() {
        return winnerValue;
    }

    public Boolean isExclusive() {
        return exclusive;
    }

    public String getExclusiveGroupName() {
        return exclusiveGroupName;
    }

    @Override
    public List<Flags> getFlags() {
        return flags;
    }

    /** A group is a leaf of the config tree. */
    @Override
    public List<TreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean matches(Criteria criteria) {
        return criteria.test(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", name);
        json.put("", value);
        json.put("", experimentName);
        json.put("", treatmentName);
        json.put("", winner);
        json.put("", winnerValue);
        json.put("", exclusive);
        json.put("", exclusiveGroupName);
        writeTo(json);
        // Flags are written only when present, so a null list is left out rather than written.
        if (flags != null) {
            json.put("", Flags.toJsonArray(flags));
        }
        return json;
    }

    public static ExperimentGroup fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        List<Flags> flags = Flags.listFromJson(json.optJSONArray(""), context);
        // optBoolean returns false for a missing value, so a group read from JSON gets false
        // winner and exclusive flags rather than null ones; the strings fall back to null.
        return new ExperimentGroup(json.optString("", null), json.optString("", null), json.optString("", null),
                json.optString("", null), json.optBoolean(""), json.optString("", null), json.optBoolean(""),
                json.optString("", null), Scope.readConditions(json, "", context), flags);
    }
}
