/*
 * Interface for objects that hand out two condition lists, targeting and segment.
 */
package com.apptimize;

import java.util.List;

/** A node of the experiment tree with its targeting and segment conditions. */
public interface ConditionProvider {
    List<Condition> getTargetingConditions();

    List<Condition> getSegmentConditions();
}
