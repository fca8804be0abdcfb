/*
 * Checks BucketingConfig: bucketing through hash filters, child matching with AnyChildMatcher, and
 * reading nodes and filters back from their JSON. Nodes are built from their parts through the
 * private constructor, because fromJson cannot rebuild a node with variants, as the last test
 * shows.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BucketingTest {
    // a node from its parts, through the code's own (private) constructor: the emptied keys mix its parts in fromJson
    static BucketingConfig node(List<HashFilter> filters, Scope targeting, SegmentScope segments, List<Variant> variants) {
        // Reflection throws checked exceptions; wrapping them in an AssertionError makes a changed
        // constructor signature fail the test at once.
        try {
            Constructor<BucketingConfig> constructor = BucketingConfig.class.getDeclaredConstructor(List.class,
                    Scope.class, SegmentScope.class, List.class);
            constructor.setAccessible(true);
            return constructor.newInstance(filters, targeting, segments, variants);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A node with empty targeting and segment scopes, holding only the given filters and variants.
     */
    static BucketingConfig node(List<HashFilter> filters, Variant... variants) {
        return node(filters, new Scope(null), new SegmentScope(null), asList(variants));
    }

    @Test
    public void bucketIsNullWithoutDigest() {
        // One variant covering 0 up to 1 << 30, with a prefix filter and a user id filter.
        BucketingConfig hashed = node(asList(new PrefixHashFilter("salt"), new UserIdHashFilter()), new Variant(0, 1 << 30));
        // the digest's algorithm name is emptied and there is no default digest: no user gets a bucket
        assertNull(hashed.bucket("0a1b2c", null));
        // Visiting an experiment node built on the same config gives no bucket either.
        assertNull(new EnrollmentVisitor("0a1b2c", null, null).bucket(new ExperimentNode(hashed, Collections.<Experiment3>emptyList())));
        // Even with no filters at all the bucket stays null.
        assertNull(node(Collections.<HashFilter>emptyList(), new Variant(0, 1 << 30)).bucket("0a1b2c", null));
    }

    @Test
    public void anyChildMatcherFindsAMatchingChild() {
        // Ranges are half-open: the variant from 100 to 200 holds 150 but not 200.
        BucketingConfig node = node(Collections.<HashFilter>emptyList(), new Variant(0, 100), new Variant(100, 200));
        Criteria holds150 = child -> ((Variant) child).contains(150);
        assertTrue(new AnyChildMatcher(holds150).matches(node));
        assertFalse(new AnyChildMatcher(child -> ((Variant) child).contains(200)).matches(node));
        // A bare variant has no children to match, so the matcher fails although the variant
        // itself holds 150.
        assertFalse(new AnyChildMatcher(holds150).matches(new Variant(0, 200)));
        // The verbose flag is static and shared by every test, so finally resets it even when the
        // assertion fails.
        StateStack.verbose = true;
        try {
            assertTrue(new AnyChildMatcher(holds150).matches(node));
        } finally {
            StateStack.verbose = false;
        }
    }

    @Test
    public void hashFiltersReadBackUnderTheirOneKey() throws Exception {
        // the type names are emptied: a filter whose type reads "" is the user id filter, checked first
        assertTrue(HashFilter.fromJson(new UserIdHashFilter().toJson()) instanceof UserIdHashFilter);
        // the prefix overwrites the type under the one key: it reads back as a filter of an unknown type
        HashFilter prefix = HashFilter.fromJson(new PrefixHashFilter("salt").toJson());
        assertFalse(prefix instanceof PrefixHashFilter);
        // The prefix string survives as the filter's text.
        assertEquals("salt", prefix.toString());
        // A node with no filters and no variants writes and reads back with no children, even with
        // a null runtime.
        BucketingConfig empty = BucketingConfig.fromJson(node(Collections.<HashFilter>emptyList()).toJson(), null);
        assertTrue(empty.getChildren().isEmpty());
        // a node's variants are read again as its filters and conditions, and a variant is no condition
        try {
            BucketingConfig.fromJson(node(Collections.<HashFilter>emptyList(), new Variant(0, 100)).toJson(), null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }
}
