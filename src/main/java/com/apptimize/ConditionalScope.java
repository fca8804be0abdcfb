/*
 * A Scope that holds two condition lists: the all-conditions go to the Scope base, and the
 * any-conditions are kept here.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scope whose content is shown when any of its first conditions holds and measured when all of its
 * own (the scope's) conditions hold; ViewStateTracker evaluates it when it is pushed.
 */
public class ConditionalScope extends Scope {
    private final List<Condition> anyConditions;

    public ConditionalScope(List<Condition> anyConditions, List<Condition> allConditions) {
        super(allConditions);
        // A null list becomes an empty list. Otherwise the list is copied and wrapped as
        // unmodifiable, so later changes to the caller's list never reach this scope.
        this.anyConditions = anyConditions == null ? Collections.<Condition>emptyList() : Collections.unmodifiableList(new ArrayList<>(anyConditions));
    }

    public List<Condition> getAnyConditions() {
        return anyConditions;
    }

    public List<Condition> getAllConditions() {
        return getConditions();
    }
}
