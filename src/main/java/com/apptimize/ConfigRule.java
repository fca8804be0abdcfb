package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A rule of the config: when any of b() or all of a() match, its result c() is among the config's results.
 */
public class ConfigRule {
    private final List<Condition> allConditions;
    private final List<Condition> anyConditions;
    private final PendingEvent result;

    public ConfigRule(List<Condition> allConditions, List<Condition> anyConditions, PendingEvent result) {
        this.allConditions = allConditions;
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

    public PendingEvent getResult() {
        return result;
    }
}
