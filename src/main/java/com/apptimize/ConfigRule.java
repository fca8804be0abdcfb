/*
 * Holds one rule's two condition lists and its result; all three fields are final and set only in
 * the constructor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A rule of the config: when any of getAnyConditions() or all of getAllConditions() match, its result getResult()
 * is among the config's results.
 */
public class ConfigRule {
    private final List<Condition> allConditions;
    private final List<Condition> anyConditions;
    private final NamedId result;

    public ConfigRule(List<Condition> allConditions, List<Condition> anyConditions, NamedId result) {
        this.allConditions = allConditions;
        // A null any-list becomes an empty list, so callers can iterate it without a null check;
        // the all-list is stored as given and may stay null.
        this.anyConditions = anyConditions != null ? anyConditions : Collections.<Condition>emptyList();
        this.result = result;
    }

    /** Conditions that must all match (null: none). */
    public List<Condition> getAllConditions() {
        return allConditions;
    }

    /** Conditions of which one match is enough. */
    public List<Condition> getAnyConditions() {
        return anyConditions;
    }

    public NamedId getResult() {
        return result;
    }
}
