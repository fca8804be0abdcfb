/*
 * Immutable-looking snapshot of one enrolled test, given to listeners and callers. It holds the
 * test and variant names and ids, the enrollment and participation dates, the cycle and phase
 * numbers, and both user ids. The constructor is package-private and takes thirteen positional
 * values, and every getter returns its stored field directly.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows of one test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * The ids are boxed Longs, so they can be null; unboxing a null into a long throws
     * NullPointerException.
     */
    private final Long testId;
    private final String groupName;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    /**
     * Date is mutable, and the getters hand out these same objects, so a caller that changes one
     * also changes this snapshot.
     */
    private final Date enrolledDate;
    private final Date lastParticipatedDate;
    private final boolean userHasParticipated;
    /**
     * Primitives, so unlike participationPhase these always hold a number.
     */
    private final int cycle;
    private final int currentPhase;
    /**
     * Boxed, unlike cycle and currentPhase. A caller that unboxes it into an int gets a
     * NullPointerException if null was passed in.
     */
    private final Integer participationPhase;
    private final String customerUserId;
    private final String anonymousUserId;

    /**
     * Argument order matters: several neighbouring parameters share a type, such as the names, the
     * ids and the dates, so a swap still compiles.
     */
    ApptimizeTestInfo(String testName, Long testId, String groupName, String enrolledVariantName,
            Long enrolledVariantId, Date enrolledDate, Date lastParticipatedDate, boolean userHasParticipated,
            int cycle, int currentPhase, Integer participationPhase, String customerUserId, String anonymousUserId) {
        this.testName = testName;
        this.testId = testId;
        this.groupName = groupName;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledDate = enrolledDate;
        this.lastParticipatedDate = lastParticipatedDate;
        this.userHasParticipated = userHasParticipated;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.participationPhase = participationPhase;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    /** The experiment group that takes the test over when a winner is chosen. */
    public String getGroupName() {
        return groupName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    /** When the user was enrolled, or null if not known. */
    public Date getEnrolledDate() {
        return enrolledDate;
    }

    /** When the user first took part in the test, or null if not yet. */
    public Date getLastParticipatedDate() {
        return lastParticipatedDate;
    }

    /**
     * A boolean read without a get prefix; it is fixed when the snapshot is built.
     */
    public boolean userHasParticipated() {
        return userHasParticipated;
    }

    public int getCycle() {
        return cycle;
    }

    /** The test's phase, -1 for none. */
    public int getCurrentPhase() {
        return currentPhase;
    }

    /** The phase in which the user took part in this cycle of the test (0 if not known). */
    public Integer getParticipationPhase() {
        return participationPhase;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAnonymousUserId() {
        return anonymousUserId;
    }
}
