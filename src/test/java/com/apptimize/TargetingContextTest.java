/*
 * Checks how a ViewStateTracker, built against the fixed STATE, reports its suppressed, visible
 * and recording modes as experiment nodes and conditional scopes are pushed and popped. It also
 * checks how an SdkSettingsHolder publishes collected settings to the shared static
 * SdkSettings.current. The helper modes folds the three booleans into one string, so each step
 * needs a single assertion. The helper experiment wraps condition lists in an ExperimentNode that
 * carries nothing else. The settings test changes that static, so it puts DEFAULT back in a
 * finally block for the tests that run after it.
 */
package com.apptimize;

import static com.apptimize.ConditionTest.ADULT;
import static com.apptimize.ConditionTest.MINOR;
import static com.apptimize.ConditionTest.STATE;
import static com.apptimize.ConditionTest.UNDECIDED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetingContextTest {
    /**
     * Joins isSuppressed, isVisible and isRecording in that order; a fresh tracker gives
     * "falsetruetrue". The leading "" turns the + chain into string concatenation, since boolean +
     * boolean would not compile.
     */
    static String modes(ViewStateTracker tracker) {
        return "" + tracker.isSuppressed() + tracker.isVisible() + tracker.isRecording();
    }

    /**
     * The hash-filter, variant and Experiment3 lists are empty, so the node carries only its
     * targeting Scope and its SegmentScope.
     */
    static ExperimentNode experiment(List<Condition> targeting, List<Condition> segments) {
        return new ExperimentNode(BucketingTest.node(Collections.<HashFilter>emptyList(), new Scope(targeting),
                new SegmentScope(segments), Collections.<Variant>emptyList()), Collections.<Experiment3>emptyList());
    }

    @Test
    public void viewStateTrackerReportsPushedScope() {
        ViewStateTracker tracker = new ViewStateTracker(STATE);
        assertEquals("falsetruetrue", modes(tracker));
        // ADULT matches STATE: the tracker stops being visible but keeps recording.
        tracker.pushMatching(experiment(asList(ADULT), null));
        assertEquals("falsefalsetrue", modes(tracker));
        ExperimentNode missed = experiment(asList(MINOR), null);
        // A MINOR-targeted node misses, which suppresses the tracker and stops recording. Popping
        // that same node brings back the modes of the matching node beneath it.
        tracker.pushMatching(missed);
        assertEquals("truefalsefalse", modes(tracker));
        tracker.popMatching(missed);
        assertEquals("falsefalsetrue", modes(tracker));
    }

    @Test
    public void scopeStateModesFollowTheParent() {
        ViewStateTracker tracker = new ViewStateTracker(STATE);
        tracker.pushMatching(new ConditionalScope(null, asList(MINOR)));
        assertEquals("truefalsefalse", modes(tracker));
        // A scope with no conditions stays suppressed under its suppressed parent but turns
        // recording back on.
        tracker.pushMatching(new ConditionalScope(null, null));
        assertEquals("truefalsetrue", modes(tracker));
        tracker.pushMatching(new ConditionalScope(asList(UNDECIDED, ADULT), asList(UNDECIDED)));
        assertEquals("falsetruefalse", modes(tracker));
        tracker.pushMatching(new ConditionalScope(asList(UNDECIDED), null));
        assertEquals("falsefalsetrue", modes(tracker));
        Scope plain = new Scope(asList(MINOR));
        // A plain Scope that would miss is pushed and popped at once; the modes must come back
        // unchanged, so a pop undoes exactly its own push.
        tracker.pushMatching(plain);
        tracker.popMatching(plain);
        assertEquals("falsefalsetrue", modes(tracker));
    }

    @Test
    public void serverSettingsReachTheirCallers() {
        // Every field is set away from the defaults, so each one can be told apart after the round
        // trips below.
        SdkSettings server = new SdkSettings(1000L, 5000L, 2000L, 3000L, asList("w"), asList("b"), asList("t"),
                asList("x"), Collections.singletonMap("h", "v"), asList("f"),
                Collections.singletonMap("plan", "http://127.0.0.1/plans"));
        SdkSettingsHolder tracker = new SdkSettingsHolder(null);
        try {
            // Before anything is collected, current is the DEFAULT instance itself, not just an
            // equal copy.
            assertSame(SdkSettings.DEFAULT, SdkSettings.current);
            tracker.applyCollected(Collections.singletonList(server));
            assertSame(server, SdkSettings.current);
            assertEquals(Collections.singleton(EventData.g), server.getPermissions());
            // every key is emptied: the JSON keeps the field written last, read back as headers and key URLs alike
            tracker.applyCollected(Collections.singletonList(server.toJson()));
            SdkSettings read = SdkSettings.current;
            assertNull(read.getRefreshIntervalMs());
            assertEquals(server.getKeyUrls(), read.getKeyUrls());
            assertEquals(server.getKeyUrls(), read.getHeaders());
            // A null collection resets current to DEFAULT. The loop below relies on this before
            // each apply, so each changed setting is compared with the defaults alone.
            tracker.applyCollected(null);
            assertSame(SdkSettings.DEFAULT, SdkSettings.current);
            // settings that differ from the defaults only in their blacklist, or only in their features, are taken
            SdkSettings d = SdkSettings.DEFAULT;
            for (SdkSettings changed : asList(
                    new SdkSettings(d.getSleepTimeoutMs(), d.getRefreshIntervalMs(), d.getRetryDelayMs(),
                            d.getExpiryMs(), d.getWhitelist(), asList("b"), d.getTags(), d.getExcludedTags(),
                            d.getHeaders(), d.features, d.getKeyUrls()),
                    new SdkSettings(d.getSleepTimeoutMs(), d.getRefreshIntervalMs(), d.getRetryDelayMs(),
                            d.getExpiryMs(), d.getWhitelist(), d.getBlacklist(), d.getTags(), d.getExcludedTags(),
                            d.getHeaders(), null, d.getKeyUrls()))) {
                tracker.applyCollected(null);
                tracker.applyCollected(Collections.singletonList(changed));
                assertSame(changed, SdkSettings.current);
            }
        } finally {
            // Restores the shared static even when an assertion fails, so later tests start from
            // the defaults.
            SdkSettings.current = SdkSettings.DEFAULT;
        }
    }
}
