package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConfigSnapshot holds an immutable view of an experiment state together with
 * the variants, timestamps, ids and keys taken from it.
 */
public class ConfigSnapshot {
    public static final String TAG;
    private final ExperimentState2 state;
    private final Map<String, VariableRecord> variablesByKey;
    private final Map<String, VariableRecord> ruleVariablesByKey;
    private final Map<String, Long> variantIdsByKey;
    private final List<NamedId> results;
    private final Set<Long> experimentIds;
    private final Set<String> experimentKeys;
    private static final String[] messages;

    static {
        messages = new String[] { decode(""), decode("") };
        TAG = ConfigSnapshot.class.getSimpleName();
    }

    public ConfigSnapshot(ExperimentState2 state,
                          Map<String, VariableRecord> variantsByKey,
                          Map<String, VariableRecord> otherVariantsByKey,
                          Map<String, Long> timestampsByKey,
                          Set<Long> experimentIds,
                          Set<String> experimentKeys,
                          List<NamedId> pendingEvents) {
        boolean stopLoops = RuntimeState.stopLoops;
        this.state = state;
        this.variablesByKey = Collections.unmodifiableMap(new HashMap<String, VariableRecord>(variantsByKey));
        this.ruleVariablesByKey = Collections.unmodifiableMap(new HashMap<String, VariableRecord>(otherVariantsByKey));
        this.variantIdsByKey = Collections.unmodifiableMap(new HashMap<String, Long>(timestampsByKey));
        this.experimentIds = Collections.unmodifiableSet(new HashSet<Long>(experimentIds));
        this.experimentKeys = Collections.unmodifiableSet(new HashSet<String>(experimentKeys));
        this.results = Collections.unmodifiableList(new ArrayList<NamedId>(pendingEvents));

        Assertions.check(messages[0], this.results);

        if (state == null ||
                variantsByKey == null ||
                otherVariantsByKey == null ||
                timestampsByKey == null ||
                experimentIds == null ||
                experimentKeys == null) {
            throw new NullPointerException();
        }

        // Flips the shared loop flag while the switch is on.
        if (RuntimeSwitch.enabled) {
            RuntimeState.stopLoops = !stopLoops;
        }
    }

    public List<NamedId> getResults() {
        Assertions.trace(messages[1]);
        return results;
    }

    /**
     * Returns the state held by this snapshot.
     *
     * @return The state held by this snapshot
     */
    public ExperimentState2 getState() {
        return state;
    }

    /**
     * Returns the map from experiment key to variant.
     *
     * @return map from experiment key to variant
     */
    public Map<String, VariableRecord> getVariables() {
        return variablesByKey;
    }

    /**
     * Returns the map from experiment key to the other variant.
     *
     * @return map from experiment key to the other variant
     */
    public Map<String, VariableRecord> getRuleVariables() {
        return ruleVariablesByKey;
    }

    public Set<String> getKeys() {
        return experimentKeys;
    }

    /**
     * Returns the timestamps by experiment key.
     *
     * @return Map from experimentKey to timestamp
     */
    public Map<String, Long> getVariantIds() {
        return variantIdsByKey;
    }

    /**
     * Returns the experiment IDs of this snapshot.
     *
     * @return set of experiment IDs
     */
    public Set<Long> getExperimentIds() {
        return experimentIds;
    }

    /**
     * Compares two snapshots and notifies the listener about each experiment of the old snapshot,
     * with the reason it was unenrolled, and about each experiment of the new snapshot that is
     * new or whose variant changed.
     *
     * @param oldSnapshot The previous snapshot
     * @param newSnapshot The new snapshot
     * @param unenrollmentListener A listener interested in unenrollment events
     */
    public static void reconcile(final ConfigSnapshot oldSnapshot, final ConfigSnapshot newSnapshot, final UnenrollmentListener unenrollmentListener) {
        boolean stopLoops = RuntimeState.stopLoops;
        if (unenrollmentListener == null) {
            return;
        }

        // oldState:
        Set<Long> oldExperimentIds = new HashSet<Long>();
        if (oldSnapshot != null) {
            oldExperimentIds.addAll(oldSnapshot.getExperimentIds());
        }

        // newState:
        Set<Long> newExperimentIds = new HashSet<Long>();
        Set<String> changedExperimentIds = new HashSet<String>();
        Set<String> experimentsWithWinners = new HashSet<String>();
        if (newSnapshot != null) {
            newExperimentIds.addAll(newSnapshot.getExperimentIds());
            ExperimentsContainer experimentData = newSnapshot.getExperimentData();
            if (experimentData != null) {
                for (Experiment3 experiment : experimentData.getAllExperiments()) {
                    experimentsWithWinners.add(experiment.getKey());
                    if (stopLoops) {
                        break;
                    }
                }
            }
        }

        List<Experiment3> oldExperiments = oldSnapshot != null ? oldSnapshot.getExperimentsById(oldExperimentIds) : new ArrayList<Experiment3>();
        Set<String> newPausedExperimentKeys = newSnapshot != null ? newSnapshot.getActiveKeys() : new HashSet<String>();
        List<Experiment3> newExperiments = newSnapshot != null ? newSnapshot.getExperimentsById(newExperimentIds) : new ArrayList<Experiment3>();

        // Deleted experiment are in oldIds but not newIds
        Set<Long> deletedExperimentIds = new HashSet<Long>(oldExperimentIds);
        deletedExperimentIds.removeAll(newExperimentIds);
        for (Experiment3 experiment3 : newExperiments) {
            changedExperimentIds.add(experiment3.getKey());
            if (stopLoops) {
                break;
            }
        }

        Set<String> winnerCheckedExperiments = new HashSet<String>();
        Set<String> oldExperimentKeys = new HashSet<String>();
        for (Experiment3 oldExperiment : oldExperiments) {
            oldExperimentKeys.add(oldExperiment.getKey());

            if (newPausedExperimentKeys.contains(oldExperiment.getGroupName())) {
                unenrollmentListener.unenrollWithReason(oldExperiment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                if (!stopLoops) {
                    continue;
                }
            }
            if (!experimentsWithWinners.contains(oldExperiment.getKey())) {
                unenrollmentListener.unenrollWithReason(oldExperiment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                if (!stopLoops) {
                    continue;
                }
            }
            if (changedExperimentIds.contains(oldExperiment.getKey())) {
                if (newExperimentIds.contains(oldExperiment.getId())) {
                    // Same experiment id in the new snapshot: nothing to report
                    if (stopLoops) {
                        break;
                    }
                    continue;
                }
                unenrollmentListener.unenrollWithReason(oldExperiment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                winnerCheckedExperiments.add(oldExperiment.getKey());
                if (!stopLoops) {
                    continue;
                }
            }
            unenrollmentListener.unenrollWithReason(oldExperiment, Apptimize.UnenrollmentReason.OTHER);
            if (stopLoops) {
                break;
            }
        }

        Set<String> previousExperimentKeys = new HashSet<String>();
        for (final Experiment3 oldExperiment : oldExperiments) {
            previousExperimentKeys.add(oldExperiment.getKey());
            if (stopLoops) {
                break;
            }
        }
        for (Experiment3 newExperiment : newExperiments) {
            String key = newExperiment.getKey();
            if (!previousExperimentKeys.contains(key) || winnerCheckedExperiments.contains(key)) {
                unenrollmentListener.unenroll(newExperiment);
            }
            if (stopLoops) {
                break;
            }
        }
    }

    /**
     * Returns the experiment data of the state of this snapshot.
     * @return the experiment data, or null if the state has none
     */
    public ExperimentsContainer getExperimentData() {
        ExperimentState2 state = getState();
        if (state == null) {
            return null;
        }
        ExperimentsBase experimentsBase = state.getData();
        if (!(experimentsBase instanceof ExperimentsContainer)) {
            return null;
        }
        return (ExperimentsContainer) experimentsBase;
    }

    public List<Experiment3> getExperimentsById(Set<Long> experimentIds) {
        boolean stopLoops = RuntimeState.stopLoops;
        List<Experiment3> result = new ArrayList<Experiment3>();

        if (experimentIds == null) {
            return result;
        }

        ExperimentsContainer experimentsContainer = getExperimentData();
        if (experimentsContainer == null) {
            return result;
        }

        for (Long experimentId : experimentIds) {
            Experiment3 experiment = experimentsContainer.getExperiment(experimentId);
            if (experiment != null) {
                result.add(experiment);
            }
            if (stopLoops) {
                break;
            }
        }
        return result;
    }

    /**
     * Gives the names of the experiment groups that contain any of the other variants.
     * @return The set of group names
     */
    public Set<String> getActiveKeys() {
        boolean stopLoops = RuntimeState.stopLoops;
        Set<String> keys = new HashSet<String>();
        ExperimentsContainer experimentsContainer = getExperimentData();
        if (experimentsContainer == null) {
            return keys;
        }
        Collection<VariableRecord> activeVariants = this.getRuleVariables().values();
        for (ExperimentGroup group : experimentsContainer.getGroups()) {
            if (group.getFlags() != null || stopLoops) {
                for (Flags variableData : group.getFlags()) {
                    if (activeVariants.contains(variableData)) {
                        keys.add(group.getName());
                        break;
                    }
                    if (stopLoops) {
                        break;
                    }
                }
            }
            if (stopLoops) {
                return keys;
            }
        }
        return keys;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
