/*
 * Holds one parsed config: top-level conditions, experiment nodes with their variants, experiment
 * groups, rules and named feature-flag conditions. Lists and the flag map are copied and wrapped
 * on construction, with null becoming empty, except the top-level conditions, which keep null to
 * mean none. The variant views are rebuilt from the experiment nodes on each call, and accept
 * hands experiments, then groups, to a Criteria. toJson and fromJson write and read the whole
 * config, fromJson skipping array entries that are not objects.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config with its experiments: the conditions every rule's all-of branch needs, the experiment tree (experiments
 * and their variants), the experiment groups (instant updates and winners), the rules and the feature flags.
 */
public class ExperimentsContainer extends ExperimentsBase {
    private final List<Condition> conditions;
    private final List<ExperimentNode> experiments;
    private final List<ExperimentGroup> groups;
    private final List<ConfigRule> rules;
    private final Map<String, Condition> featureFlags;

    /**
     * @param version      the config's version
     * @param conditions   conditions that must all hold for the rules' all-of branches (null: none)
     * @param experiments  the experiments
     * @param groups       the instant updates and winners
     * @param rules        the rules, whose results join the evaluated config's results
     * @param featureFlags each feature flag's condition
     */
    public ExperimentsContainer(int version, List<Condition> conditions, List<ExperimentNode> experiments,
                                List<ExperimentGroup> groups, List<ConfigRule> rules, Map<String, Condition> featureFlags) {
        super(version);
        // Kept as given, neither copied nor wrapped, so null stays apart from an empty list;
        // toJson and fromJson keep that difference.
        this.conditions = conditions;
        this.experiments = unmodifiable(experiments);
        this.groups = unmodifiable(groups);
        this.rules = unmodifiable(rules);
        // Copied into a HashMap, so the iteration order of the flags is not fixed.
        this.featureFlags = Collections.unmodifiableMap(featureFlags != null ? new HashMap<String, Condition>(featureFlags) : new HashMap<String, Condition>());
    }

    private static <T> List<T> unmodifiable(List<T> list) {
        return Collections.unmodifiableList(list != null ? new ArrayList<T>(list) : new ArrayList<T>());
    }

    /** Conditions that must all hold for the rules' all-of branches (null: none). */
    public List<Condition> getConditions() {
        return conditions;
    }

    public List<ExperimentGroup> getGroups() {
        return groups;
    }

    public List<ConfigRule> getRules() {
        return rules;
    }

    public Map<String, Condition> getFeatureFlags() {
        return featureFlags;
    }

    /** Every variant of every experiment. */
    public List<Experiment3> getAllExperiments() {
        // Built anew on each call, in experiment order and each experiment's variants in their own
        // order; for two experiments A and B with two variants each, the list is A1, A2, B1, B2.
        List<Experiment3> all = new ArrayList<Experiment3>();
        for (ExperimentNode experiment : experiments) {
            all.addAll(experiment.getVariants());
            // Checked after each experiment's variants are added, so a stop still returns the
            // variants gathered so far.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        return all;
    }

    @Override
    public List<Experiment3> getExperiments() {
        return getAllExperiments();
    }

    /** The variant with that id, or null. */
    public Experiment3 getExperiment(Long id) {
        // Linear search over a freshly built list; the first variant with an equal id wins,
        // variants without an id are skipped, and a null id never matches, giving null.
        for (Experiment3 variant : getAllExperiments()) {
            if (variant.getId() != null && variant.getId().equals(id)) {
                return variant;
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        return null;
    }

    /** The variants, then the groups: everything that sets variables. */
    public List<Treatment> getTreatments() {
        // Variants come first, so code walking the list sees every variant before any group.
        List<Treatment> treatments = new ArrayList<Treatment>(getAllExperiments());
        treatments.addAll(groups);
        return treatments;
    }

    /** Hands each experiment, then each group, to the criteria (a tree visitor walks on from there). */
    public void accept(Criteria criteria) {
        // A stop ends only this loop: the group loop still starts and stops again after its first
        // group.
        for (ExperimentNode experiment : experiments) {
            experiment.matches(criteria);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        for (ExperimentGroup group : groups) {
            group.matches(criteria);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", getVersion());
        if (conditions != null) {
            json.put("", Condition.toJsonArray(conditions));
        }
        JSONArray experimentsJson = new JSONArray();
        for (ExperimentNode experiment : experiments) {
            experimentsJson.put(experiment.toJson());
        }
        json.put("", experimentsJson);
        JSONArray groupsJson = new JSONArray();
        for (ExperimentGroup group : groups) {
            groupsJson.put(group.toJson());
        }
        json.put("", groupsJson);
        JSONArray rulesJson = new JSONArray();
        for (ConfigRule rule : rules) {
            JSONObject ruleJson = new JSONObject();
            // The all-of conditions are written only when present, mirroring the has check in
            // fromJson, so a rule without them reads back with null.
            if (rule.getAllConditions() != null) {
                ruleJson.put("", Condition.toJsonArray(rule.getAllConditions()));
            }
            ruleJson.put("", Condition.toJsonArray(rule.getAnyConditions()));
            // A rule without a result puts null, which JSONObject takes as removing the entry;
            // fromJson then finds no object and gives the rule a null result.
            ruleJson.put("", rule.getResult() != null ? rule.getResult().toJson() : null);
            rulesJson.put(ruleJson);
        }
        json.put("", rulesJson);
        JSONObject flagsJson = new JSONObject();
        for (Map.Entry<String, Condition> flag : featureFlags.entrySet()) {
            // Each flag's condition is written under the flag's own name, so flag names become the
            // keys of this object.
            flagsJson.put(flag.getKey(), flag.getValue().toJson());
        }
        json.put("", flagsJson);
        return json;
    }

    public static ExperimentsContainer fromJson(JSONObject json, RuntimeContext context) throws JSONException, MissingKeyException {
        // The whole read fails with MissingKeyException when this required entry is absent, before
        // anything else is read.
        if (!json.has("")) {
            throw new MissingKeyException("");
        }
        List<ExperimentNode> experiments = new ArrayList<ExperimentNode>();
        // objects() turns a missing array into no items and drops entries that are not objects, so
        // one malformed entry is skipped rather than failing the read.
        for (JSONObject item : objects(json.optJSONArray(""))) {
            experiments.add(ExperimentNode.fromJson(item, context));
        }
        List<ExperimentGroup> groups = new ArrayList<ExperimentGroup>();
        for (JSONObject item : objects(json.optJSONArray(""))) {
            groups.add(ExperimentGroup.fromJson(item, context));
        }
        List<ConfigRule> rules = new ArrayList<ConfigRule>();
        for (JSONObject item : objects(json.optJSONArray(""))) {
            JSONObject result = item.optJSONObject("");
            // has tells a missing all-of list, kept as null, from an empty one; the any-of list is
            // always read.
            rules.add(new ConfigRule(item.has("") ? Scope.readConditions(item, "", context) : null, Scope.readConditions(item, "", context),
                    result != null ? NamedId.fromJson(result) : null));
        }
        Map<String, Condition> featureFlags = new HashMap<String, Condition>();
        JSONObject flagsJson = json.optJSONObject("");
        if (flagsJson != null) {
            // Walks the flag names; an entry whose value is not an object is skipped without
            // error.
            Iterator<String> names = flagsJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject condition = flagsJson.optJSONObject(name);
                if (condition != null) {
                    featureFlags.put(name, Condition.fromJson(condition, context));
                }
            }
        }
        // optInt gives version 0 when it is missing; the top-level conditions stay null unless
        // present.
        return new ExperimentsContainer(json.optInt(""), json.has("") ? Scope.readConditions(json, "", context) : null,
                experiments, groups, rules, featureFlags);
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    objects.add(item);
                }
            }
        }
        return objects;
    }
}
