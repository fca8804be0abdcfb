/*
 * Immutable value describing either a chosen winner or an instant update. Type tells which, and
 * the winner-only values are null for an instant update. The constructor is package-private, so
 * only the SDK builds one, and the app reads it through getters.
 */
package com.apptimize;

/**
 * An instant update, or the winner chosen for an experiment, that applies to the user.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    /** Which of the two the info describes. */
    public enum Type {
        WINNER,
        INSTANT_UPDATE
    }

    /**
     * Decides which of the other fields carry meaning.
     */
    private final Type type;
    private final String winnerValue;
    private final String tweakValue;
    private final String exclusiveGroupName;
    private final String exclusiveGroupValue;
    private final String experimentName;
    private final String treatmentName;
    private final String customerUserId;
    private final String anonymousUserId;

    /**
     * Nine positional arguments, eight of them Strings in a row, so swapping two at a call site
     * still compiles; keep call sites in this order.
     */
    ApptimizeInstantUpdateOrWinnerInfo(Type type, String winnerValue, String tweakValue, String exclusiveGroupName,
            String exclusiveGroupValue, String experimentName, String treatmentName, String customerUserId,
            String anonymousUserId) {
        this.type = type;
        this.winnerValue = winnerValue;
        this.tweakValue = tweakValue;
        this.exclusiveGroupName = exclusiveGroupName;
        this.exclusiveGroupValue = exclusiveGroupValue;
        this.experimentName = experimentName;
        this.treatmentName = treatmentName;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public Type getType() {
        return type;
    }

    /** The winner's value; null for an instant update. */
    public String getWinnerValue() {
        return winnerValue;
    }

    /** The value of the winner's group; null for an instant update. */
    public String getTweakValue() {
        return tweakValue;
    }

    /** The exclusive group it belongs to, or null. */
    public String getExclusiveGroupName() {
        return exclusiveGroupName;
    }

    /**
     * Goes together with getExclusiveGroupName; both describe the same group.
     */
    public String getExclusiveGroupValue() {
        return exclusiveGroupValue;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getTreatmentName() {
        return treatmentName;
    }

    /**
     * Both user ids are returned exactly as given at construction, with no fallback from one to
     * the other.
     */
    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAnonymousUserId() {
        return anonymousUserId;
    }
}
