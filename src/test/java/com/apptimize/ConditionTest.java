/*
 * Checks Condition as three-valued logic: true, false, or null when a rule cannot decide. Rules
 * are built through the private constructor, with the value type valueTypeOf gives for the
 * operator, and group wraps children in an AND, OR, NOT or definedness rule evaluated against
 * STATE. STATE holds the attributes age 30 and name Bob, the flag beta, one entry with plan Pro
 * and seats 2, and the group tiers holding gold. DataStoreTest reuses rule to build its targeting
 * conditions.
 */
package com.apptimize;

import static com.apptimize.Condition.Operator.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apptimize.Condition.AttributeValueSource;
import com.apptimize.Condition.ContextValueSource;
import com.apptimize.Condition.FieldValueSource;
import com.apptimize.Condition.KeySource;
import com.apptimize.Condition.ValueSource;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    static final AttributeValueSource AGE = new AttributeValueSource("age");
    static final AttributeValueSource NAME = new AttributeValueSource("name");
    /**
     * Age 30 against 18: ADULT holds, and MINOR is false even though it compares with the text
     * "18".
     */
    static final Condition ADULT = rule(AGE, GREATER_THAN_OR_EQUAL, 18);
    static final Condition MINOR = rule(AGE, LESS_THAN, "18");
    /**
     * No country attribute is set, so this rule is undecided.
     */
    static final Condition UNDECIDED = rule(new AttributeValueSource("country"), EQUALS, "fr");
    /**
     * Both "" and build map to 1.2, while os is present with a null value, which the key tests at
     * the end rely on.
     */
    static final Lookup LOOKUP = new Lookup(map("", "1.2", "build", "1.2", "os", null));
    static final ExperimentState STATE = state(LOOKUP, SdkSettings.DEFAULT);

    // a rule from its parts, through the code's own (private) constructor: the emptied keys let fromJson give only key rules
    static Condition rule(ValueSource source, Condition.Operator operator, Object value) {
        try {
            Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(Condition.ValueType.class,
                    ValueSource.class, Condition.Operator.class, Object.class, RuntimeContext.class);
            constructor.setAccessible(true);
            // The value type comes from the operator, so each rule carries the type its operator
            // expects; the runtime is null.
            return constructor.newInstance(Condition.valueTypeOf(operator), source, operator, value, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The children go in as the rule's value and there is no source; the result is the group's
     * true, false or null.
     */
    static Boolean group(Condition.Operator operator, Condition... children) {
        return rule(null, operator, asList(children)).evaluate(STATE);
    }

    static Set<Object> set(Object... values) {
        return new HashSet<Object>(asList(values));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys sit at even indexes with their values right after; an odd count runs past the end
        // of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static ExperimentState state(Lookup lookup, SdkSettings settings) {
        // Attributes age and name, flag beta, one entry map and group tiers are what the rules
        // below read.
        return new ExperimentState(lookup, map(), map("age", 30, "name", "Bob"), Collections.singletonMap("beta", true),
                asList(map("plan", "Pro", "seats", 2)),
                Collections.singletonMap("tiers", Collections.singleton("gold")), settings, 3);
    }

    @Test
    public void conditionEvaluatesToTrueFalseOrUndecided() {
        assertEquals(true, ADULT.evaluate(STATE));
        assertEquals(false, MINOR.evaluate(STATE));
        assertNull(UNDECIDED.evaluate(STATE));
        // IN compares text without case: "BOB" matches Bob.
        assertEquals(true, rule(NAME, IN, asList("alice", "BOB")).evaluate(STATE));
        assertEquals(false, rule(NAME, IN, asList("alice")).evaluate(STATE));
        // OR holds with one true child, AND fails with one false child, and NOT turns the false
        // MINOR into true.
        assertEquals(true, group(OR, MINOR, ADULT));
        assertEquals(false, group(AND, ADULT, MINOR));
        assertEquals(true, group(NOT, MINOR));
    }

    @Test
    public void conditionWrittenToJsonReadsBackOnlyWithoutItsKey() throws Exception {
        // An AND holding ADULT and a null child.
        JSONObject json = rule(null, AND, asList(ADULT, null)).toJson();
        // every key is emptied: source, operator and value share one key, and fromJson reads it as three sources
        try {
            Condition.fromJson(json, null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
        Condition read = Condition.fromJson(new JSONObject(), null);
        // every wire name is "": the missing operator reads as the first one, with no source and no value
        assertEquals(rule(null, EQUALS, null).toJson().toString(), read.toJson().toString());
        assertNull(read.evaluate(STATE));
    }

    @Test
    public void keysOfAConditionAreCollected() throws Exception {
        // The settings' last argument maps the key plan to a URL template.
        ExperimentState state = state(LOOKUP, new SdkSettings(null, null, null, null, null, null, null, null, null,
                null, Collections.singletonMap("plan", "http://127.0.0.1/plans")));
        // INTERSECTS on the key plan against the set {pro}.
        Condition keyed = rule(new KeySource("plan"), INTERSECTS, set("pro"));
        try {
            // A key the settings do not map throws MissingKeyException.
            rule(new KeySource("other"), INTERSECTS, set("pro")).getKeys(state);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof MissingKeyException);
        }
        // the emptied placeholder pattern has no group: a URL template cannot be filled
        try {
            rule(null, AND, asList(ADULT, null, keyed)).getKeys(state);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        // the ConfigEvaluator's collector goes on without that key, and the rule reading it is undecided
        TargetingKeyCollector collector = new TargetingKeyCollector();
        TargetingKeyCollector.setTargeting(collector, new ViewStateTracker(state));
        collector.collect(new ConditionalScope(asList(keyed), null));
        assertTrue(TargetingKeyCollector.getKeys(collector).isEmpty());
        assertNull(keyed.evaluate(state));
    }

    @Test
    public void operatorsCompareNumbersTextAndFlags() {
        // 30 is not greater than 30, yet 30 >= 30.000000001 holds, so numbers compare within a
        // small tolerance.
        assertEquals(false, rule(AGE, GREATER_THAN, 30).evaluate(STATE));
        assertEquals(true, rule(AGE, GREATER_THAN_OR_EQUAL, 30.000000001).evaluate(STATE));
        // The text "30.0" reads as the number 30, so NOT_EQUALS is false; text that is no number,
        // or a number compared with a name, leaves EQUALS undecided.
        assertEquals(false, rule(AGE, NOT_EQUALS, "30.0").evaluate(STATE));
        assertNull(rule(AGE, EQUALS, "thirty").evaluate(STATE));
        assertNull(rule(NAME, EQUALS, 5).evaluate(STATE));
        // Text equality ignores case: Bob equals bob, while ordering text is undecided.
        assertEquals(false, rule(NAME, NOT_EQUALS, "bob").evaluate(STATE));
        assertNull(rule(NAME, GREATER_THAN, "a").evaluate(STATE));
        // b.B matches Bob and B.* matches it too, so regex matching ignores case; a pattern that
        // does not compile is undecided instead of throwing.
        assertEquals(true, rule(NAME, MATCHES_REGEX, "b.B").evaluate(STATE));
        assertEquals(false, rule(NAME, NOT_MATCHES_REGEX, "B.*").evaluate(STATE));
        assertNull(rule(NAME, MATCHES_REGEX, "(").evaluate(STATE));
        // IS_TRUE needs a boolean: the flag beta holds, while the number age is undecided, as is
        // the unrecognized operator.
        assertEquals(true, rule(new FieldValueSource("beta"), IS_TRUE, null).evaluate(STATE));
        assertNull(rule(AGE, IS_TRUE, null).evaluate(STATE));
        assertNull(rule(AGE, UNRECOGNIZED, 30).evaluate(STATE));
    }

    @Test
    public void listSetAndMapValuesMatchByShape() {
        // Members of IN compare like EQUALS, so "30.0" matches 30; a null member beside 5 is
        // undecided, a match elsewhere in the list still decides true, and NOT_IN stays undecided
        // like the non-matching IN.
        assertEquals(true, rule(AGE, IN, asList("30.0")).evaluate(STATE));
        assertNull(rule(AGE, IN, asList(null, 5)).evaluate(STATE));
        assertEquals(true, rule(AGE, IN, asList(null, 30)).evaluate(STATE));
        assertNull(rule(AGE, NOT_IN, asList(null, 5)).evaluate(STATE));
        FieldValueSource tiers = new FieldValueSource("tiers");
        // INTERSECTS holds as soon as the group shares one member with the set.
        assertEquals(true, rule(tiers, INTERSECTS, set("gold", "bronze")).evaluate(STATE));
        assertEquals(false, rule(tiers, INTERSECTS, set("bronze")).evaluate(STATE));
        // withGroups gives a state that is unequal to STATE.
        assertNotEquals(STATE, STATE.withGroups(Collections.singletonMap("tiers", Collections.singleton("bronze"))));
        // a field that is no built-in value, flag or group reads the entries
        Map<String, Object> wanted = map("plan", "pro", "seats", "2.0");
        FieldValueSource entries = new FieldValueSource("entries");
        // Entry values compare like scalars: "pro" matches Pro and "2.0" matches 2, while plan
        // basic fails.
        assertEquals(true, rule(entries, MATCHES_ANY_MAP, wanted).evaluate(STATE));
        wanted.put("plan", "basic");
        assertEquals(false, rule(entries, MATCHES_ANY_MAP, wanted).evaluate(STATE));
    }

    @Test
    public void versionFieldsCompareUndecided() {
        // the version fields' names are emptied ("" is one) and so is the digit pattern: no number is read
        assertNull(rule(new FieldValueSource(""), EQUALS, "1.2").evaluate(STATE));
        // build is read from the lookup, and its 1.2 matches.
        assertEquals(true, rule(new FieldValueSource("build"), EQUALS, "1.2").evaluate(STATE));
    }

    @Test
    public void groupsWithUndecidedChildren() {
        // Age 30 is not 31, so this rule is false.
        Condition no = rule(AGE, EQUALS, 31);
        // AND is false once one child is false, even beside an undecided one, and undecided when
        // the others are true; a null child counts as undecided, and OR mirrors these rules.
        assertEquals(false, group(AND, UNDECIDED, no));
        assertNull(group(AND, ADULT, UNDECIDED));
        assertNull(group(AND, ADULT, null));
        assertEquals(true, group(OR, UNDECIDED, ADULT));
        assertNull(group(OR, no, UNDECIDED));
        assertNull(group(NOT, UNDECIDED));
        // NOT takes exactly one child: two leave it undecided.
        assertNull(group(NOT, no, no));
        // IS_UNDEFINED and IS_DEFINED test whether the child decided, not what it decided.
        assertEquals(true, group(IS_UNDEFINED, UNDECIDED));
        assertEquals(true, group(IS_DEFINED, no));
        // An AND with no children is undecided.
        assertNull(group(AND));
        // filterNotMatching keeps the false and the undecided rules, dropping only ADULT.
        assertEquals(set(no, UNDECIDED), Condition.filterNotMatching(asList(ADULT, no, UNDECIDED), STATE));
    }

    @Test
    public void nullSourcesLeaveRulesUndecided() {
        Condition sourceless = rule(null, EQUALS, 30);
        assertNull(sourceless.evaluate(STATE));
        // A rule without a source also gives no targeted JSON.
        assertNull(sourceless.toTargetedJson(STATE));
        // A ContextValueSource built with null gives no value, so the comparison is undecided.
        assertNull(rule(new ContextValueSource("", null), GREATER_THAN, 0).evaluate(STATE));
        // With a null lookup the flag beta is still read.
        assertEquals(true, rule(new FieldValueSource("beta"), IS_TRUE, null)
                .evaluate(state(null, SdkSettings.DEFAULT)));
        // With no source, VALUE_IS_NULL holds with no key; os is present in LOOKUP with a null
        // value, so KEY_AVAILABLE and VALUE_IS_NULL hold for it, while gps is absent and so not
        // non-null.
        assertEquals(true, rule(null, VALUE_IS_NULL, null).evaluate(STATE));
        assertEquals(true, rule(null, KEY_AVAILABLE, "os").evaluate(STATE));
        assertEquals(true, rule(null, VALUE_IS_NULL, "os").evaluate(STATE));
        assertEquals(false, rule(null, VALUE_IS_NOT_NULL, "gps").evaluate(STATE));
        // every wire name is "": only "" names an operator
        assertEquals(true, rule(null, IS_KNOWN_OPERATOR, "").evaluate(STATE));
        assertEquals(true, rule(null, IS_UNKNOWN_OPERATOR, "gt").evaluate(STATE));
    }
}
