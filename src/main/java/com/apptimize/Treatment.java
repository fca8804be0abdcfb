/*
 * Interface for config parts that set variables. Each gives an optional experiment id, a name and
 * the list of flags it sets.
 */
package com.apptimize;

import java.util.List;

/**
 * Something of the config that sets variables: an experiment variant or an experiment group (instant update or
 * winner). Groups belong to no experiment.
 */
public interface Treatment {
    /** Id of the experiment, or null. */
    Long getExperimentId();

    String getTreatmentName();

    /** The values it sets. */
    List<Flags> getFlags();
}
