/*
 * Parses targeting rules from JSON into a tree of conditions, writes them back to JSON, and
 * evaluates them against an ExperimentState. Results are three-valued: true, false, or null when
 * the outcome cannot be determined. fromJson picks one value source and an operator, and the
 * operator's value type from operatorTypes decides how the rule's value is read, stored and later
 * evaluated. evaluate dispatches on that type to comparisons of single values, lists, sets or map
 * lists, to groups that recurse into child conditions, or to lookups against the state's Lookup.
 * getKeys walks the same tree to collect key URLs, built from URL templates filled with the
 * state's attributes plus a version parameter.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only by fromJson through the private constructor, and no shown method
 * reassigns a field afterwards, so a condition keeps the shape it was parsed with.
 */
public class Condition {
    /**
     * Decides both how value is stored and which evaluate branch runs; fromJson derives it from
     * operator by valueTypeOf, so the two agree for every parsed condition.
     */
    private ValueType valueType;
    /**
     * Null when the JSON named no source; evaluate then returns null for value-comparing types,
     * and toTargetedJson skips the condition.
     */
    private ValueSource source;
    private Operator operator;
    /**
     * Shape depends on valueType: an unmodifiable List of child conditions for GROUP, a List of
     * strings, numbers or nulls for LIST, a Set for SET, a Map for MAP_LIST, a String, Number or
     * null for SINGLE_VALUE and LOOKUP, and the raw JSON value for INVALID.
     */
    private Object value;
    /**
     * Handed to ContextValueSource when the rule reads the runtime context; it may be null.
     */
    private RuntimeContext context;

    // string table, decoded once at class initialization
    private static final String[] STRINGS;

    static {
        // Holds 90 entries, indices 0 through 89, used below as JSON keys and as parts of log
        // messages; static initializers run in textual order, so this table is filled before any
        // later static field.
        STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * The simple class name, used as the tag of every log call in this class and its nested
     * classes.
     */
    static final String TAG = Condition.class.getSimpleName();

    /**
     * Every Operator constant except UNRECOGNIZED gets an entry below, so valueTypeOf falls back
     * to INVALID only for that one.
     */
    static private final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();

    static {
        // Comparisons of one source value against one rule value; IS_TRUE is the one case where
        // the rule value may be absent.
        operatorTypes.put(Operator.EQUALS,                ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.NOT_EQUALS,            ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.MATCHES_REGEX,         ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX,     ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.GREATER_THAN,          ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.LESS_THAN,             ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL,    ValueType.SINGLE_VALUE);
        operatorTypes.put(Operator.IS_TRUE,               ValueType.SINGLE_VALUE);

        // A list of maps from the source, matched against the single map the rule holds.
        operatorTypes.put(Operator.MATCHES_ANY_MAP,       ValueType.MAP_LIST);

        // Membership of the source value in the rule's list, with null list entries making the
        // result undetermined unless another entry matches.
        operatorTypes.put(Operator.IN,                    ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN,                ValueType.LIST);

        // True when the rule's set and the source's set share at least one element.
        operatorTypes.put(Operator.INTERSECTS,            ValueType.SET);

        // Groups read no source; they evaluate by combining or inspecting the results of their
        // child conditions.
        operatorTypes.put(Operator.AND,                   ValueType.GROUP);
        operatorTypes.put(Operator.OR,                    ValueType.GROUP);
        operatorTypes.put(Operator.NOT,                   ValueType.GROUP);
        operatorTypes.put(Operator.IS_UNDEFINED,          ValueType.GROUP);
        operatorTypes.put(Operator.IS_DEFINED,            ValueType.GROUP);

        // Lookups test a name stored as the rule value against the state's Lookup or against the
        // operator names, without any source.
        operatorTypes.put(Operator.VALUE_IS_NULL,         ValueType.LOOKUP);
        operatorTypes.put(Operator.VALUE_IS_NOT_NULL,     ValueType.LOOKUP);
        operatorTypes.put(Operator.KEY_AVAILABLE,         ValueType.LOOKUP);
        operatorTypes.put(Operator.KEY_NOT_AVAILABLE,     ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR,     ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR,   ValueType.LOOKUP);
    }

    public static boolean debugMode = false;

    private Condition(ValueType valueType, ValueSource source, Operator operator, Object value, RuntimeContext context) {
        this.valueType = valueType;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    // XORs every character with a key that repeats every five characters
    private static String decode(String encoded) {
        // Each character is XORed with the key for its own index, so the same character is
        // transformed differently at different positions.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            chars[n] = (char) (chars[n] ^ xorKey(n));
        }
        // intern returns the pooled instance, so equal results of decode share one String object.
        return new String(chars).intern();
    }

    private static int xorKey(int index) {
        // The key depends only on index % 5; for example index 7 leaves remainder 2 and takes the
        // third case, and index 4 falls to default.
        switch (index % 5) {
            case 0:
                return 100;
            case 1:
                return 112;
            case 2:
                return 20;
            case 3:
                return 43;
            default:
                return 1;
        }
    }

    public static Condition fromJson(JSONObject obj, RuntimeContext context) {
        // Any failure, including the JSONException raised below, leaves through rethrow unchanged,
        // so callers see the original exception type although the method declares none.
        try {
            String fieldSpec = obj.optString(STRINGS[76], null);
            // optString with a null default returns null for an absent key; each later source kind
            // that is present replaces the earlier one, and the count check near the end rejects
            // any object naming more than one kind.
            ValueSource source = fieldSpec != null ? new FieldValueSource(fieldSpec) : null;

            String propertySpec = obj.optString(STRINGS[80], null);
            if (propertySpec != null) {
                source = new PropertyValueSource(propertySpec);
            }

            String attributeSpec = obj.optString(STRINGS[70], null);
            if (attributeSpec != null) {
                source = new AttributeValueSource(attributeSpec);
            }

            String contextSpec = obj.optString(STRINGS[82], null);
            if (contextSpec != null) {
                source = new ContextValueSource(contextSpec, context);
            }

            String key = obj.optString(STRINGS[72], null);
            if (key != null) {
                source = new KeySource(key);
            }

            // optString without a default reads an absent operator as an empty string, which goes
            // through the same wire-name lookup; the operator alone fixes the value type parsed
            // below.
            Operator operator = parseOperator(obj.optString(STRINGS[71]));
            ValueType valueType = valueTypeOf(operator);
            Object value = null;

            if (valueType == ValueType.GROUP) {
                JSONArray children = obj.optJSONArray(STRINGS[73]);
                if (children == null) {
                    value = null;
                } else {
                    List<Condition> generated = new ArrayList<Condition>();
                    // A child that fails to parse becomes a null entry instead of failing the
                    // whole group, so positions are kept and that entry later makes AND or OR
                    // undetermined unless another child decides the result.
                    for (int i = 0; i != children.length(); ++i) {
                        try {
                            generated.add(Condition.fromJson(children.getJSONObject(i), context));
                        } catch (Exception e) {
                            // ignored
                            generated.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(generated);
                }
            } else if (valueType == ValueType.LIST) {
                JSONArray stringArray = obj.optJSONArray(STRINGS[83]);
                if (stringArray == null) {
                    value = null;
                } else {
                    List<Object> generated = new ArrayList<Object>();
                    for (int i = 0; i != stringArray.length(); ++i) {
                        if (stringArray.isNull(i)) {
                            generated.add(null);
                        } else if (stringArray.get(i) instanceof  String || stringArray.get(i) instanceof Number) {
                            generated.add(stringArray.get(i));
                        } else {
                            generated.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(generated);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray elements = obj.optJSONArray(STRINGS[77]);
                if (elements == null) {
                    value = null;
                } else {
                    // A HashSet, so duplicates collapse: elements [1, "1"] both end up as the text
                    // "1" and leave a one-element set.
                    Set<Object> generated = new HashSet<Object>();
                    for (int i = 0; i != elements.length(); ++i) {
                        if (elements.isNull(i)) {
                            generated.add(null);
                            continue;
                        }

                        if (elements.get(i) instanceof String) {
                            generated.add(elements.get(i));
                            continue;
                        }

                        // Numbers are stored as their toString text, so 2.5 becomes "2.5"; any
                        // other type becomes null.
                        if (elements.get(i) instanceof Integer || elements.get(i) instanceof Number) {
                            generated.add(elements.get(i).toString());
                            continue;
                        } else {
                            generated.add(null);
                            continue;
                        }
                    }

                    value = Collections.unmodifiableSet(generated);
                }
            } else if ((valueType == ValueType.MAP_LIST) && (operator == Operator.MATCHES_ANY_MAP)) {
                JSONObject map = obj.optJSONObject(STRINGS[81]);
                if (map == null) {
                    value = null;
                } else {
                    // The rule's map is converted with JsonMaps.toMap and its values passed
                    // through DeviceInfo.castValues with String.class before being wrapped
                    // unmodifiable.
                    value = Collections.unmodifiableMap(DeviceInfo.castValues(JsonMaps.toMap(map), String.class));
                }
            } else if (valueType == ValueType.SINGLE_VALUE || valueType == ValueType.LOOKUP) {
                if (obj.isNull(STRINGS[84])) {
                    value = null;
                } else {
                    value = obj.get(STRINGS[78]);
                    // Booleans, arrays and objects are dropped to null; for IS_TRUE and the lookup
                    // operators a null value is a handled case rather than an error.
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Reached only for INVALID, that is an unrecognized operator: the raw value is
                // kept as it is, and evaluate will return null for this condition.
                Log.warn(TAG, STRINGS[79]);
                value = obj.opt(STRINGS[74]);
            }

            // Checked after the value is parsed; an object naming several sources fails as a
            // whole, with the JSONException passed on through rethrow.
            if (DeviceInfo.countNonNull(fieldSpec, propertySpec, attributeSpec, contextSpec, key) > 1) {
                throw new JSONException(STRINGS[75]);
            }

            // The value type is stored even when INVALID, so a condition with an unknown operator
            // still parses and only yields null when evaluated.
            return new Condition(valueType, source, operator, value, context);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Lets the JSONException that JSONObject.put declares escape without a throws clause.
     */
    @SneakyThrows
    public JSONObject toJson() {
        // Writes the source under its own key via writeTo, then the operator's wire name, then the
        // value under a key chosen by its shape; a null value writes no value key at all.
        JSONObject json = new JSONObject();
        if (source != null)
            source.writeTo(json);
        json.put(STRINGS[5], operatorName(operator));

        if (value != null) {
            if (valueType == ValueType.GROUP) {
                List<Condition> children = (List<Condition>) value;
                JSONArray jsonChildren = new JSONArray();
                for (Condition constraint : children) {
                    // A null child, left by a child that failed to parse, is written as JSON null
                    // so the array keeps its positions.
                    if (constraint == null) {
                        jsonChildren.put(JSONObject.NULL);
                    } else {
                        jsonChildren.put(constraint.toJson());
                    }
                }
                json.put(STRINGS[3], jsonChildren);
            } else if (valueType == ValueType.LIST) {
                List<Object> strings = (List<Object>) value;
                JSONArray jsonStrings = new JSONArray();
                for (Object str : strings) {
                    jsonStrings.put(str);
                }
                json.put(STRINGS[2], jsonStrings);
            } else if (valueType == ValueType.SET) {
                Set<Object> elements = (Set<Object>) value;
                JSONArray jsonElements = new JSONArray();
                for (Object element : elements) {
                    jsonElements.put(element);
                }
                json.put(STRINGS[6], jsonElements);
            } else if (valueType == ValueType.MAP_LIST && operator == Operator.MATCHES_ANY_MAP) {
                Map<String, Object> map = (Map<String, Object>) value;
                json.put(STRINGS[4], new JSONObject(map));
            } else {
                // SINGLE_VALUE, LOOKUP and INVALID values are written under this one key as they
                // are.
                json.put(STRINGS[1], value);
            }
        }
        return json;
    }

    public static JSONArray toJsonArray(List<Condition> constraints) {
        JSONArray jsonArray = new JSONArray();
        // Each condition is serialized with toJson in list order.
        for (Condition constraint : constraints) {
            jsonArray.put(constraint.toJson());
        }
        return jsonArray;
    }

    @SneakyThrows
    public JSONObject toTargetedJson(ExperimentState experimentState) {
        // Only conditions comparing a source value against one value or a list have a targeted
        // form; groups, sets, map lists and lookups return null, and toTargetedJsonArray drops
        // them.
        if (valueType != ValueType.SINGLE_VALUE && valueType != ValueType.LIST) {
            return null;
        } else {
            if (source == null) {
                return null;
            }
            // Starts from the plain serialization and adds the value the source resolves to now,
            // so the output shows what the rule is evaluated against.
            JSONObject json = this.toJson();
            json.put(STRINGS[33], resolveValue(experimentState));
            return json;
        }
    }

    public static Set<Condition> filterMatching(List<Condition> constraints, ExperimentState experimentState) {
        // Condition defines no equals or hashCode, so this set is keyed by identity and duplicate
        // references in the list collapse to one.
        Set<Condition> matching = new HashSet<Condition>();
        for (Condition constraint : constraints) {
            Boolean evaluation = constraint.evaluate(experimentState);
            // A false or undetermined (null) evaluation both leave the condition out; only a
            // definite true is collected.
            if (evaluation != null && evaluation) {
                matching.add(constraint);
            }
        }
        return matching;
    }

    public static Set<Condition> filterNotMatching(List<Condition> constraints, ExperimentState experimentState) {
        // Starts from every condition and removes the matching ones, leaving those that evaluated
        // to false or null; each condition is evaluated once, inside filterMatching.
        Set<Condition> notMatching = new HashSet<Condition>(constraints);
        notMatching.removeAll(filterMatching(constraints, experimentState));
        return notMatching;
    }

    public static JSONArray toTargetedJsonArray(Collection<Condition> constraints, ExperimentState experimentState) {
        JSONArray jsonArray = new JSONArray();
        for (Condition constraint : constraints) {
            JSONObject jsonObject = constraint.toTargetedJson(experimentState);
            // Conditions without a targeted form are skipped rather than written as null.
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public Boolean evaluate(ExperimentState experimentState) {
        // INVALID comes from an unrecognized operator; such a condition is never true or false.
        if (valueType == ValueType.INVALID) {
            Log.warn(TAG, STRINGS[32]);
            return null;
        } else if (valueType == ValueType.SINGLE_VALUE || valueType == ValueType.LIST || valueType == ValueType.MAP_LIST || valueType == ValueType.SET) {
            if (source == null) {
                Log.alert(TAG, STRINGS[30]);
                return null;
            }

            // Asks the source whether string comparisons should use version numbers; only
            // FieldValueSource can answer true, for names in its version field set.
            boolean key = source.comparesVersions(experimentState);
            Object sourceValue = resolveValue(experimentState);
            // A missing source value makes the whole comparison undetermined, whatever the
            // operator, NOT_IN included.
            if (sourceValue == null) {
                return null;
            }

            if (valueType == ValueType.SINGLE_VALUE) {
                return evaluateValue(sourceValue, key);
            } else if (valueType == ValueType.LIST) {
                return evaluateList(sourceValue, key);
            } else if (valueType == ValueType.SET) {
                return evaluateSet(sourceValue);
            } else {
                return evaluateMapList(sourceValue);
            }
        } else if (valueType == ValueType.GROUP) {
            return evaluateGroup(experimentState);
        } else if (valueType == ValueType.LOOKUP) {
            // Lookup operators ignore source and test the rule's value against the state's Lookup.
            return evaluateAgainst(experimentState.getSource());
        } else {
            Log.critical(TAG, STRINGS[31] + valueType);
            return null;
        }
    }

    private Boolean evaluateValue(Object sourceValue, boolean key) {
        // Guards the cast done later: this path is only meaningful for SINGLE_VALUE conditions.
        if (valueType != ValueType.SINGLE_VALUE) {
            throw new IllegalStateException();
        }

        if (sourceValue == null) {
            Log.warn(TAG, STRINGS[87]);
            return null;
        }

        return compareValues(sourceValue, operator, value, key);
    }

    private static Boolean compareValues(Object sValue, Operator operator, Object value, boolean key) {
        // Coerces across string and number first, then dispatches on the possibly coerced source
        // type; unsupported pairings return null.
        if (sValue == null) {
            return null;
        }

        // A numeric source against a text rule value: the text is parsed as a double when
        // possible, so source 5 and rule "5.0" compare as 5.0 and 5.0; text that does not parse
        // stays a String and ends in the number branch's type error.
        if (sValue instanceof Number && value instanceof String) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        // The reverse case: a text source "3" against rule value 2 becomes 3.0 against 2.0;
        // unparseable text stays a String and hits the string branch's type error.
        if (sValue instanceof String && value instanceof Number) {
            try {
                sValue = Double.valueOf((String) sValue);
            } catch (NumberFormatException ignored) {
            }
        }

        if (sValue instanceof String) {
            if (value == null) {
                Log.error(TAG, STRINGS[65]);
                return null;
            } else if (!(value instanceof String)) {
                Log.error(TAG, STRINGS[68] + value + STRINGS[69] + value.getClass() + STRINGS[67]);
                return null;
            }
            return compareStrings((String) sValue, operator, (String) value, key);
        } else if (sValue instanceof Number) {
            if (value == null) {
                Log.error(TAG, STRINGS[60]);
                return null;
            } else if (!(value instanceof Number)) {
                Log.error(TAG, STRINGS[66] + value + STRINGS[62] + value.getClass() + STRINGS[63]);
                return null;
            }
            return compareDoubles(((Number)sValue).doubleValue(), operator, ((Number)value).doubleValue());
        } else if (sValue instanceof Boolean && value == null
                    && operator == Operator.IS_TRUE) {
            return (Boolean) sValue;
        } else if (sValue instanceof Boolean &&
                    value instanceof String) {
            Boolean string;
            if (value.equals(STRINGS[64])) {
                string = true;
            } else if (value.equals(STRINGS[61])) {
                string = false;
            } else {
                Log.error(TAG, STRINGS[59] + value);
                return null;
            }
            return compareBooleans((Boolean) sValue, operator, string);
        } else {
            return null;
        }
    }

    private static Boolean compareBooleans(boolean sValue, Operator operator, boolean value) {
        Log.verbose(TAG, STRINGS[54] + operatorName(operator) + STRINGS[53] + sValue + STRINGS[51] + value);

        // Only EQUALS is defined for booleans; any other operator, NOT_EQUALS included, returns
        // null.
        if (operator == Operator.EQUALS) {
            return sValue == value;
        } else {
            Log.error(TAG, STRINGS[52] + operator);
            return null;
        }
    }

    private static Boolean compareDoubles(double sValue, Operator operator, double value) {
        Log.verbose(TAG, STRINGS[48] + operatorName(operator) + STRINGS[47] + sValue + STRINGS[49] + value);
        // Tolerance for floating-point noise: with sValue 1.000000001 and value 1.0 the difference
        // 1e-9 is below epsilon, so EQUALS is true, GREATER_THAN false and GREATER_THAN_OR_EQUAL
        // true.
        final double epsilon = 1e-8;
        double difference = sValue - value;
        if (operator == Operator.EQUALS) {
            return Math.abs(difference) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(difference) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return difference > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return difference > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return difference < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return difference < epsilon;
        }
        // Regex, IS_TRUE and the non-comparison operators have no numeric meaning and yield null.
        return null;
    }

    private static Boolean compareStrings(String sValue, Operator operator, String value, boolean key) {
        Log.verbose(TAG, STRINGS[16] + operatorName(operator) + STRINGS[18] + sValue + STRINGS[17] + value);
        // Regex operators ignore the version flag and match case-insensitively against the whole
        // source text.
        if (operator == Operator.MATCHES_REGEX) {
             return matchesRegex(sValue, value);
        } else if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean match = matchesRegex(sValue, value);
            // An invalid pattern stays undetermined instead of being negated into true.
            return (match == null) ? null : !match;
        } else {
            // Plain text supports only equality, compared through toLowerCase, so "iOS" EQUALS
            // "ios" is true; ordering operators on non-version text return null.
            if (!key) {
                if (operator == Operator.EQUALS) {
                    return (sValue.toLowerCase().equals(value.toLowerCase()));
                } else if (operator == Operator.NOT_EQUALS) {
                    return !(sValue.toLowerCase().equals(value.toLowerCase()));
                }
                return null;
            } else if (operator == Operator.EQUALS) {
                try {
                    return compareVersions(sValue, value) == 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else if (operator == Operator.NOT_EQUALS) {
                try {
                    return compareVersions(sValue, value) != 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else if (operator == Operator.GREATER_THAN) {
                try {
                    return compareVersions(sValue, value) > 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                try {
                    return compareVersions(sValue, value) >= 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else if (operator == Operator.LESS_THAN) {
                try {
                    return compareVersions(sValue, value) < 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                try {
                    return compareVersions(sValue, value) <= 0;
                } catch (NumberFormatException e) {
                    Log.exception(TAG, STRINGS[19], e);
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private static Boolean matchesRegex(String text, String regex) {
        try {
            // The pattern is compiled on every call and matches() requires the whole text to
            // match, so "ab" against "xabx" is false while "AB" against "ab" is true.
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            // A bad pattern is logged at info level and treated as undetermined.
            Log.info(TAG, STRINGS[40] + regex);
            return null;
        }
    }

    private void addKeysTo(Set<String> keys, ExperimentState experimentState) {
        // Groups contribute only through their children, recursively; null children are skipped,
        // and a group adds no key of its own.
        if(value != null && valueType == ValueType.GROUP){
            for(Condition condition: (List<Condition>)value){
                if (condition == null) {
                    continue;
                }
                condition.addKeysTo(keys, experimentState);
            }
            return;
        }

        String key = getTargetKey(experimentState);
        // Conditions without a key source give null, and null or empty URLs are not collected.
        if (key == null || "".compareTo(key) == 0) {
            return;
        }
        keys.add(key);
    }

    private String getTargetKey(ExperimentState experimentState) {
        try {
            // Only KeySource conditions name a backend key; every other source yields no URL.
            if (!(this.source instanceof KeySource)) {
                return null;
            }
            String keyName = ((KeySource) this.source).keyName;
            String url = null;
            if (keyName != null) {
                url = experimentState.getConfig().getKeyUrls().get(keyName);
            }
            // A key name with no configured URL is an error here, unlike KeySource.getValue, which
            // returns null; the MissingKeyException leaves getKeys through rethrow.
            if (url == null) {
                throw new MissingKeyException(STRINGS[36]);
            }

            // Fills the URL template with the state's attributes and appends the state's version,
            // so one key can give different URLs for different states.
            return buildUrl(url, experimentState.getAttributes(), experimentState.getVersion());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static String buildUrl(String template, Map<String, Object> attributes, int version) {
        try {
            String filled = fillTemplate(template, attributes);
            // A template naming a missing attribute yields null instead of a URL.
            if (filled == null) {
                return null;
            }
            // The filled text must parse as a java.net.URL; a MalformedURLException passes out
            // unchanged through rethrow. The version is added as a query parameter under a table
            // name.
            return appendQueryParameter(new URL(filled), STRINGS[50], Integer.toString(version)).toString();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // replaces each placeholder with the URL-encoded attribute it names; null if an attribute is missing
    static String fillTemplate(String template, Map<String, Object> attributes) {
        try {
            String result = template;
            Pattern pattern = Pattern.compile(STRINGS[46]);
            Matcher matcher = pattern.matcher(result);
            // Each pass replaces one placeholder and then starts a fresh matcher on the new text,
            // because the old matcher still refers to the text before the replacement.
            while (matcher.find()) {
                Object attribute = attributes.get(matcher.group(1));
                // Any missing attribute abandons the whole template with null, even if earlier
                // placeholders were already filled.
                if (attribute == null) {
                    return null;
                }
                // The charset is named by a table string; an unsupported name throws
                // UnsupportedEncodingException, which leaves through rethrow.
                String encoded = URLEncoder.encode(attribute.toString(), STRINGS[45]);
                result = matcher.replaceFirst(encoded);
                // find() then searches only after the inserted text; for example, a placeholder at
                // index 10 replaced by 7 encoded characters resumes the search at 17.
                int resumeAt = matcher.start(0) + encoded.length();
                matcher = pattern.matcher(result);
                matcher.region(resumeAt, result.length());
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static URL appendQueryParameter(URL url, String name, String value) {
        try {
            String query = url.getQuery();
            // The separator is chosen by whether the URL already carries a non-empty query.
            String separator = query != null && query.length() != 0 ? "" : "";
            // Name and value are each URL-encoded with a table-named charset before being joined,
            // and the result is appended to the full URL text and parsed again.
            String parameter = separator + URLEncoder.encode(name.toString(), STRINGS[34]) + "" + URLEncoder.encode(value.toString(), STRINGS[35]);
            return new URL(url.toString() + parameter);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Set<String> getKeys(ExperimentState projection) {
        // Collects the distinct key URLs of this condition and, for groups, of all descendants; an
        // exception from a key without a URL propagates to the caller.
        Set<String> result = new HashSet();
        addKeysTo(result, projection);
        return result;
    }

    static int compareVersions(String x, String y) {
        // Walks the matches of numberPattern in both strings in step, parsing each as an int, and
        // the first unequal pair decides. Once one string runs out, its parts count as 0, so
        // matches 1,2 against 1,2,0 compare equal, and 1,10 against 1,9 gives 1 because parts
        // compare as numbers.
        Matcher xMatcher = numberPattern.matcher(x);
        Matcher yMatcher = numberPattern.matcher(y);
        boolean foundMatchX = true;
        boolean foundMatchY = true;
        // The loop ends only after a round in which neither string had another match; that last
        // round compares 0 with 0.
        while (foundMatchX || foundMatchY) {
            int versionNumberX = 0;
            foundMatchX = xMatcher.find();
            if (foundMatchX) {
                versionNumberX = Integer.parseInt(xMatcher.group());
            }
            int versionNumberY = 0;
            foundMatchY = yMatcher.find();
            if (foundMatchY) {
                versionNumberY = Integer.parseInt(yMatcher.group());
            }
            if (versionNumberX < versionNumberY) {
                return -1;
            } else if (versionNumberX > versionNumberY) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Compiled once and shared by every compareVersions call; matchers are created per call
     * because a Matcher holds scanning state.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    private Boolean evaluateList(Object sValue, boolean key) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (value == null) {
            return null;
        }
        List<Object> strings = (List<Object>) value;

        if (sValue == null) {
            Log.warn(TAG, STRINGS[25]);
            return null;
        }

        Log.verbose(TAG, STRINGS[27] + operatorName(operator) + STRINGS[22] + sValue + STRINGS[29] + strings);

        boolean internalResult = false;
        // The result is tri-state: false until a match, true on a match, which stops the loop, and
        // null once a null entry or undetermined comparison is seen without a later match. Entries
        // [null, "b"] with source "a" end null, so both IN and NOT_IN return null; [null, "A"]
        // ends true.
        Boolean result = internalResult;

        Operator subOperator = Operator.EQUALS;
        for (Object string : strings) {
            Boolean subResult;

            if (string == null) {
                result = null;
                Log.verbose(TAG, STRINGS[24] + sValue + STRINGS[23]);
                continue;
            }

            // Exact equality is tried first, so an identical entry matches without coercion or
            // logging.
            if (sValue.equals(string)) {
                internalResult = true;
                Log.verbose(TAG, STRINGS[28] + sValue + STRINGS[26] + string);
                result = internalResult;
                break;
            }

            // Otherwise each entry is compared as EQUALS with the usual coercions, so source 5
            // matches entry "5.0" and, for non-version text, "IOS" matches "ios".
            subResult = compareValues(sValue, subOperator, string, key);
            if (subResult == null) {
                result = null;
            } else if (subResult) {
                internalResult = true;
                result = internalResult;
                break;
            }
        }

        if (result == null) {
            return null;
        }

        // NOT_IN negates only a determined result; a null result was already returned above.
        if (operator == Operator.NOT_IN) {
            return !result;
        } else if (operator == Operator.IN) {
            return result;
        }
        return null;
    }

    private Boolean evaluateSet(Object sValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (value == null) {
            return null;
        }
        Set<Object> elements = (Set<Object>) value;

        if(sValue == null){
            Log.warn(TAG, STRINGS[55]);
            return null;
        }

        Log.verbose(TAG, STRINGS[56] + operatorName(operator) + STRINGS[58] + sValue + STRINGS[57] + elements);

        // The source value is cast to a Set and intersected by equals with the rule's elements:
        // rule {"a","b"} and source {"b","c"} share "b" and give true, while disjoint sets give
        // false.
        Set<Object> sourceValues = (Set<Object>)sValue;
        Set<Object> intersection = new HashSet<Object>(elements);
        // The intersection is built on a copy, so neither the rule's set nor the source set is
        // changed.
        intersection.retainAll(sourceValues);

        return !intersection.isEmpty();
    }

    private Boolean evaluateMapList(Object sValue) {
        if (valueType != ValueType.MAP_LIST) {
            throw new IllegalStateException();
        } else if (operator != Operator.MATCHES_ANY_MAP) {
            Log.alert(TAG, STRINGS[15] + operator);
            return null;
        } else if ((value == null)){
            return null;
        }

        Map<String, Object> keyValues = (Map<String, Object>) value;
        // The source value is cast to a list of maps; the rule map is the pattern whose every key
        // must appear in one source map.
        List<Map<String, Object>> sourceMaps = (List<Map<String, Object>>) sValue;

        if (sourceMaps == null) {
            Log.warn(TAG, STRINGS[12]);
            return null;
        }

        Log.verbose(TAG, STRINGS[13] + operatorName(operator) + STRINGS[11] + sValue + STRINGS[14] + keyValues);

        // A source map matches when it holds every key of the rule map with a value that
        // ValueComparator finds equal; extra keys are ignored. Rule {plan: "Pro"} matches {plan:
        // "pro", seats: 3}. An empty rule map matches any map, and an empty source list gives
        // false.
        Comparison matcher = new Comparison(keyValues);

        for (Map<String, Object> sourceMap : sourceMaps) {
            Comparison source = new Comparison(sourceMap);
            // Comparison.compare returns only 0 or -1, so this accepts exactly the 0 case.
            if (matcher.compare(source, new ValueComparator()) >= 0) {
                return true;
            }
        }

        return false;
    }

    private Boolean evaluateGroup(ExperimentState experimentState) {
        if (valueType != ValueType.GROUP) {
            throw new IllegalStateException();
        } else if (value == null) {
            return null;
        }
        List<Condition> constraints = (List<Condition>) value;

        // An empty group decides nothing and yields null rather than true for AND or false for OR.
        if (constraints.size() < 1) {
            Log.debug(TAG, STRINGS[9]);
            return null;
        }

        // Three-valued AND: a definite false wins and stops the loop, otherwise any null child or
        // null evaluation leaves null; children true, null, false give false, while true, null
        // give null.
        if (operator == Operator.AND) {
            Boolean result = true;
            for (Condition constraint : constraints) {
                if (constraint == null) {
                    result = null;
                    continue;
                }

                Boolean conResult = constraint.evaluate(experimentState);
                if (conResult == null) {
                    result = null;
                } else if (!conResult) {
                    result = false;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            Boolean result = false;
            for (Condition constraint : constraints) {
                if (constraint == null) {
                    result = null;
                    continue;
                }

                Boolean conResult = constraint.evaluate(experimentState);
                if (conResult == null) {
                    result = null;
                } else if (conResult) {
                    result = true;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child, and a null result stays null instead of being flipped.
            if (constraints.size() != 1) {
                Log.critical(TAG, STRINGS[10]);
                return null;
            }

            Condition constraint = constraints.get(0);
            if(constraint == null){
                return null;
            }

            Boolean evaluation = constraint.evaluate(experimentState);
            if (evaluation == null) {
                return null;
            }
            return !evaluation; // not group is the negation of the first subcondition
        } else if ((operator == Operator.IS_UNDEFINED) || (operator == Operator.IS_DEFINED)) {
            if (constraints.size() == 1) {
                Condition constraint = constraints.get(0);

                if (constraint == null) {
                    return operator == Operator.IS_UNDEFINED;
                }
                Boolean evaluation = constraint.evaluate(experimentState);
                if (evaluation == null) {
                    return operator == Operator.IS_UNDEFINED;
                } else {
                    return operator != Operator.IS_UNDEFINED;
                }
            } else {
                Log.critical(TAG, STRINGS[8] + operatorName(operator) + STRINGS[7]);
                return null;
            }
        } else {
            return null;
        }
    }

    private Boolean evaluateAgainst(Lookup lookup) {
        // With no string to look up, the negative operators hold and the positive ones fail;
        // VALUE_IS_NULL with a null value is true.
        if (value == null || (!(value instanceof String))) {
            if (operator == Operator.VALUE_IS_NULL || operator == Operator.KEY_NOT_AVAILABLE || operator == Operator.IS_UNKNOWN_OPERATOR) {
                return Boolean.TRUE;
            } else if (operator == Operator.VALUE_IS_NOT_NULL || operator == Operator.KEY_AVAILABLE || operator == Operator.IS_KNOWN_OPERATOR) {
                return Boolean.FALSE;
            }
            Log.error(TAG, STRINGS[44] + operatorName(operator));
            return null;
        } else if (operator == Operator.VALUE_IS_NULL) {
            // A key that is absent, maps to null, or throws in the Lookup all count as a null
            // value.
            return lookupValue((String) value, lookup) == null;
        } else if (operator == Operator.VALUE_IS_NOT_NULL) {
            return lookupValue((String) value, lookup) != null;
        } else if (operator == Operator.KEY_AVAILABLE) {
            // Key operators only ask hasKey, so a key present with a null value is available and
            // also VALUE_IS_NULL.
            return checkKey((String)value, lookup);
        } else if (operator == Operator.KEY_NOT_AVAILABLE) {
            return !checkKey((String)value, lookup);
        } else if (operator == Operator.IS_KNOWN_OPERATOR) {
            // The rule value is treated as a wire name and checked against fromString; an unknown
            // name is also logged by parseOperator.
            return parseOperator((String) value) != Operator.UNRECOGNIZED;
        } else if (operator == Operator.IS_UNKNOWN_OPERATOR) {
            return parseOperator((String) value) == Operator.UNRECOGNIZED;
        } else {
            Log.error(TAG, STRINGS[43] + operatorName(operator));
            return null;
        }
    }

    private Object resolveValue(ExperimentState experimentState) {
        // Only value-comparing types have a source to read; both callers check that source is
        // non-null before calling.
        if (valueType != ValueType.SINGLE_VALUE && valueType != ValueType.LIST && valueType != ValueType.MAP_LIST && valueType != ValueType.SET) {
            throw new IllegalStateException(STRINGS[0]);
        }

        final Object result = source.getValue(experimentState);
        // A null value lets the source log its name through onValueMissing; the null is still
        // returned, and callers treat it as undetermined.
        if (result == null) {
            source.onValueMissing();
        }
        return result;
    }

    private static Object lookupValue(String key, Lookup lookup) {
        // hasKey is checked first, so the log tells a missing key apart from a key whose value is
        // null.
        if (!checkKey(key, lookup)) {
            return null;
        }

        try {
            Object value = lookup.get(key);
            if (value == null) {
                Log.debug(TAG, STRINGS[37] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Log.exception(TAG, STRINGS[38] + key, e);
            Log.debug(TAG, STRINGS[39] + key);
            return null;
        }
    }

    private static boolean checkKey(String key, Lookup lookup) {
        // Absent keys are logged at debug level only; the boolean is returned either way.
        boolean result = lookup.hasKey(key);
        if (!result) {
            Log.debug(TAG, STRINGS[88] + key + STRINGS[89]);
        }
        return result;
    }

    static Operator parseOperator(String s) {
        // Never returns null: unknown text becomes UNRECOGNIZED, after an alert that includes the
        // text.
        final Operator op = Operator.fromString(s);
        if (op == Operator.UNRECOGNIZED) {
            Log.alert(TAG, STRINGS[41] + s + STRINGS[42]);
        }
        return op;
    }

    static String operatorName(Operator operator) {
        // Logs an error for UNRECOGNIZED but still returns its wire name, so serialization and log
        // messages carry on.
        if (operator == Operator.UNRECOGNIZED) {
            Log.error(TAG, STRINGS[86] + operator + STRINGS[85]);
        }
        return operator.toString();
    }

    static ValueType valueTypeOf(Operator operator) {
        // Among the enum constants only UNRECOGNIZED is unmapped; it becomes INVALID after an
        // error log.
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            Log.error(TAG, STRINGS[20] + operator + STRINGS[21]);
            return ValueType.INVALID;
        }
    }

    // lets checked exceptions pass through methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so this throws the original object; since T is
        // inferred as RuntimeException at call sites, callers need no throws clause. The return
        // type lets callers write throw rethrow(t), although the method never returns normally.
        throw (T) thrown;
    }

    /** The operators of a rule. The wire names came from the string table, which is emptied. */
    enum Operator {
        EQUALS(""),
        NOT_EQUALS(""),
        MATCHES_REGEX(""),
        NOT_MATCHES_REGEX(""),
        GREATER_THAN(""),
        GREATER_THAN_OR_EQUAL(""),
        LESS_THAN(""),
        LESS_THAN_OR_EQUAL(""),
        IS_TRUE(""),
        MATCHES_ANY_MAP(""),
        IN(""),
        NOT_IN(""),
        INTERSECTS(""),
        AND(""),
        OR(""),
        NOT(""),
        IS_UNDEFINED(""),
        IS_DEFINED(""),
        VALUE_IS_NULL(""),
        VALUE_IS_NOT_NULL(""),
        KEY_AVAILABLE(""),
        KEY_NOT_AVAILABLE(""),
        IS_KNOWN_OPERATOR(""),
        IS_UNKNOWN_OPERATOR(""),
        /**
         * fromString never matches this constant and operatorTypes has no entry for it, so its
         * conditions are INVALID.
         */
        UNRECOGNIZED("");

        /**
         * Also what toString returns, so operator names in JSON output and log text are wire
         * names, not constant names.
         */
        private final String wireName;

        Operator(String wireName) {
            this.wireName = wireName;
        }

        // the first operator, in declaration order, whose wire name is s; UNRECOGNIZED when none is
        static Operator fromString(String s) {
            // A linear scan over values(), which yields a fresh array on each call.
            for (Operator operator : values()) {
                if (operator != UNRECOGNIZED && operator.wireName.equals(s)) {
                    return operator;
                }
            }
            return UNRECOGNIZED;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    /** The shape of a rule's value, given by its operator. */
    enum ValueType {
        SINGLE_VALUE,
        MAP_LIST,
        LIST,
        SET,
        GROUP,
        LOOKUP,
        /**
         * Never stored in operatorTypes; it comes only from valueTypeOf's fallback.
         */
        INVALID
    }

    /** Where the value a rule compares comes from; written back under the key it was read from. */
    abstract static class ValueSource {
        /**
         * The field, property, attribute, context entry or key the source reads, and the text that
         * onValueMissing logs.
         */
        final String name;

        ValueSource(String name) {
            this.name = name;
        }

        /**
         * May return null, which makes value comparisons undetermined.
         */
        abstract Object getValue(ExperimentState experimentState);

        /**
         * Each subclass writes its name under its own key.
         */
        abstract void writeTo(JSONObject json);

        // whether string values of this source are compared as version numbers
        boolean comparesVersions(ExperimentState experimentState) {
            // Only FieldValueSource overrides this; other sources compare text case-insensitively
            // and support only equality for it.
            return false;
        }

        void onValueMissing() {
            // Called by resolveValue when getValue returns null; logs at debug level only.
            Log.debug(TAG, "" + name);
        }
    }

    /** A built-in value: a fact of the device or app (the state's lookup), a flag, a group or, last, the entries. */
    static class FieldValueSource extends ValueSource {
        // the built-in fields that hold versions; their names came from the string table, which is emptied
        private static final Set<String> versionFields = new HashSet<String>(Arrays.asList(""));

        FieldValueSource(String name) {
            super(name);
        }

        @Override
        Object getValue(ExperimentState experimentState) {
            // Places are tried in a fixed order, so a name in the Lookup shadows a flag or group
            // of the same name; a null Lookup is skipped.
            Lookup lookup = experimentState.getSource();
            if (lookup != null && lookup.hasKey(name)) {
                return lookup.get(name);
            }
            if (experimentState.getFlags().containsKey(name)) {
                return experimentState.getFlags().get(name);
            }
            if (experimentState.getGroups().containsKey(name)) {
                return experimentState.getGroups().get(name);
            }
            // Reached for any name not found above; the entries object is returned whatever the
            // name.
            return experimentState.getEntries();
        }

        @Override
        boolean comparesVersions(ExperimentState experimentState) {
            // Membership in versionFields turns this field's string comparisons into version
            // comparisons in compareStrings.
            return versionFields.contains(name);
        }

        @Override
        @SneakyThrows
        void writeTo(JSONObject json) {
            json.put("", name);
        }
    }

    /** A property the app set (the state's variables). */
    static class PropertyValueSource extends ValueSource {
        PropertyValueSource(String name) {
            super(name);
        }

        @Override
        Object getValue(ExperimentState experimentState) {
            // A null result makes the rule's comparison undetermined.
            return experimentState.getVariables().get(name);
        }

        @Override
        @SneakyThrows
        void writeTo(JSONObject json) {
            json.put("", name);
        }
    }

    /** A targeting attribute (the state's attributes). */
    static class AttributeValueSource extends ValueSource {
        AttributeValueSource(String name) {
            super(name);
        }

        @Override
        Object getValue(ExperimentState experimentState) {
            // Reads the same attribute map that fills key URL templates in buildUrl.
            return experimentState.getAttributes().get(name);
        }

        @Override
        @SneakyThrows
        void writeTo(JSONObject json) {
            json.put("", name);
        }
    }

    /** A value of the runtime context: its clock's current time. */
    static class ContextValueSource extends ValueSource {
        /**
         * Taken from fromJson's context argument, so it may be null.
         */
        private final RuntimeContext context;

        ContextValueSource(String name, RuntimeContext context) {
            super(name);
            this.context = context;
        }

        @Override
        Object getValue(ExperimentState experimentState) {
            // Without a runtime context there is no clock, so the value is missing.
            if (context == null) {
                return null;
            }
            // The name is not consulted; every context source reads the current time from the
            // context's clock.
            return context.clock().now();
        }

        @Override
        @SneakyThrows
        void writeTo(JSONObject json) {
            json.put("", name);
        }
    }

    /** A key fetched from the backend: the set of values the state's groups hold for the key's URL. */
    static class KeySource extends ValueSource {
        /**
         * Holds the same text as name; getTargetKey reads it directly.
         */
        final String keyName;

        KeySource(String keyName) {
            super(keyName);
            this.keyName = keyName;
        }

        @Override
        Object getValue(ExperimentState experimentState) {
            // Builds the same URL as getTargetKey, but a key without a configured URL gives null
            // here instead of an exception.
            String url = experimentState.getConfig().getKeyUrls().get(keyName);
            if (url == null) {
                return null;
            }
            String target;
            try {
                target = buildUrl(url, experimentState.getAttributes(), experimentState.getVersion());
            } catch (Exception e) {
                // the template cannot be filled (its emptied placeholder pattern has no group): the value stays missing
                Log.debug(TAG, "", e);
                return null;
            }
            // The built URL is the key into the state's groups; a template with a missing
            // attribute gives null before that lookup.
            return target == null ? null : experimentState.getGroups().get(target);
        }

        @Override
        @SneakyThrows
        void writeTo(JSONObject json) {
            json.put("", keyName);
        }
    }

    /** The key/value pairs of one map, compared with the pairs of another. */
    static class Comparison {
        private final Map<String, Object> values;

        Comparison(Map<String, Object> values) {
            // Keeps the given map itself; no copy is made.
            this.values = values;
        }

        // 0 when other holds every key of this map with an equal value, -1 otherwise
        int compare(Comparison other, ValueComparator comparator) {
            // Only this map's keys are checked, so compare is not symmetric: a.compare(b) can be 0
            // while b.compare(a) is -1.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // containsKey is checked separately, so a key mapped to null in both maps counts
                // as equal, while a key absent from other never does.
                if (!other.values.containsKey(entry.getKey())
                        || comparator.compare(entry.getValue(), other.values.get(entry.getKey())) != 0) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /** Orders values as the rules compare them: numbers by value, anything else as case-insensitive text. */
    static class ValueComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            if (a == null || b == null) {
                // Nulls sort first: null against null is 0, null against a value is -1, and a
                // value against null is 1.
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            Double x = toNumber(a);
            Double y = toNumber(b);
            // Both sides numeric, numeric text included: "10" against 10 gives 0, and "9" against
            // "10" gives -1 by value.
            if (x != null && y != null) {
                return Double.compare(x, y);
            }
            // Otherwise the text forms compare ignoring case, so "Pro" against "pro" gives 0; a
            // number against non-numeric text also lands here and compares as text.
            return a.toString().compareToIgnoreCase(b.toString());
        }

        private static Double toNumber(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                // Any object is tried through its toString text, so a string such as "1e3" reads
                // as 1000.0.
                return Double.valueOf(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
