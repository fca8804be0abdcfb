/*
 * Routes calls from a public API to a data store, a message router and a runtime context, and
 * reflectively runs named case methods on test objects. Test runs look up a stored record, pick a
 * public no-argument method on the test object by name, and fall back to its baseline() when no
 * usable method exists. Variable reads return the stored value only after its type and hash match,
 * and otherwise return the variable's default. Attribute setters write to the store first and then
 * notify the router. Static helpers check a Properties object against an allowed key set and
 * lookup maps. Storage must be opened through initialize or initializeSdk before use.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeEngine {

    /**
     * Set in the static block to the class's simple name, after the string table is filled.
     */
    private static final String logTag;

    /**
     * Its storage is opened by initializeStores; the only other use is the forward from
     * initialize.
     */
    private final TaskQueue secondaryExecutor;
    /**
     * Opened before secondaryExecutor in initializeStores, so if its open fails the secondary is
     * never opened.
     */
    private final TaskQueue primaryExecutor;

    /**
     * Backs nearly every instance method: records, attributes, listeners, metrics and ids are all
     * forwarded here.
     */
    private final DataStore store;
    /**
     * Notified after every attribute change; each caller checks it for null first.
     */
    private final MessageRouter analytics;
    private final RuntimeContext runtimeState;
    private final String apiKey;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final Context appContext;
    /**
     * Kept as given to the constructor and returned by isEnabled; no other method here reads it.
     */
    private final boolean enabled;

    /**
     * Unmodifiable; validateProperties throws for any property name not in this set.
     */
    static final Set<String> allowedKeys;
    /**
     * Each of these three maps takes an accepted property value to its resolved value for
     * lookupMapped; all are unmodifiable.
     */
    static final Map<String, String> environmentMap;
    static final Map<String, String> endpointMap;
    static final Map<String, String> regionMap;
    /**
     * Public and not final, so any code can reassign it after class loading.
     */
    public static String defaultName;
    /**
     * Holds 74 entries, read by fixed index for log message pieces, default case names and
     * property keys.
     */
    private static final String[] stringTable;

    // Literals are stored encoded and decoded once when the class loads.
    static {
        // Sized to match the 74 slots read by index elsewhere; reading a higher index would throw.
        String[] strings = new String[74];
        String raw0 = "";
        String raw1 = "";
        String raw2 = "";
        String raw3 = "";
        String raw4 = "";
        String raw5 = "";
        String raw6 = "";
        String raw7 = "";
        String raw8 = "";
        String raw9 = "";
        String raw10 = "";
        String raw11 = "";
        String raw12 = "";
        String raw13 = "";
        String raw14 = "";
        String raw15 = "";
        String raw16 = "";
        String raw17 = "";
        String raw18 = "";
        String raw19 = "";
        String raw20 = "";
        String raw21 = "";
        String raw22 = "";
        String raw23 = "";
        String raw24 = "";
        String raw25 = "";
        String raw26 = "";
        String raw27 = "";
        String raw28 = "";
        String raw29 = "";
        String raw30 = "";
        String raw31 = "";
        String raw32 = "";
        String raw33 = "";
        String raw34 = "";
        String raw35 = "";
        String raw36 = "";
        String raw37 = "";
        String raw38 = "";
        String raw39 = "";
        String raw40 = "";
        String raw41 = "";
        String raw42 = "";
        String raw43 = "";
        String raw44 = "";
        String raw45 = "";
        String raw46 = "";
        String raw47 = "";
        String raw48 = "";
        String raw49 = "";
        String raw50 = "";
        String raw51 = "";
        String raw52 = "";
        String raw53 = "";
        String raw54 = "";
        String raw55 = "";
        String raw56 = "";
        String raw57 = "";
        String raw58 = "";
        String raw59 = "";
        String raw60 = "";
        String raw61 = "";
        String raw62 = "";
        String raw63 = "";
        String raw64 = "";
        String raw65 = "";
        String raw66 = "";
        String raw67 = "";
        String raw68 = "";
        String raw69 = "";
        String raw70 = "";
        String raw71 = "";
        String raw72 = "";
        String raw73 = "";
        // Slots 0 to 41 are filled from raw32 to raw73 and slots 42 to 73 from raw0 to raw31, so
        // stringTable[n] is not built from rawn; for example stringTable[0] comes from raw32 and
        // stringTable[42] from raw0.
        strings[0] = decodeChars(toXorChars(raw32));
        strings[1] = decodeChars(toXorChars(raw33));
        strings[2] = decodeChars(toXorChars(raw34));
        strings[3] = decodeChars(toXorChars(raw35));
        strings[4] = decodeChars(toXorChars(raw36));
        strings[5] = decodeChars(toXorChars(raw37));
        strings[6] = decodeChars(toXorChars(raw38));
        strings[7] = decodeChars(toXorChars(raw39));
        strings[8] = decodeChars(toXorChars(raw40));
        strings[9] = decodeChars(toXorChars(raw41));
        strings[10] = decodeChars(toXorChars(raw42));
        strings[11] = decodeChars(toXorChars(raw43));
        strings[12] = decodeChars(toXorChars(raw44));
        strings[13] = decodeChars(toXorChars(raw45));
        strings[14] = decodeChars(toXorChars(raw46));
        strings[15] = decodeChars(toXorChars(raw47));
        strings[16] = decodeChars(toXorChars(raw48));
        strings[17] = decodeChars(toXorChars(raw49));
        strings[18] = decodeChars(toXorChars(raw50));
        strings[19] = decodeChars(toXorChars(raw51));
        strings[20] = decodeChars(toXorChars(raw52));
        strings[21] = decodeChars(toXorChars(raw53));
        strings[22] = decodeChars(toXorChars(raw54));
        strings[23] = decodeChars(toXorChars(raw55));
        strings[24] = decodeChars(toXorChars(raw56));
        strings[25] = decodeChars(toXorChars(raw57));
        strings[26] = decodeChars(toXorChars(raw58));
        strings[27] = decodeChars(toXorChars(raw59));
        strings[28] = decodeChars(toXorChars(raw60));
        strings[29] = decodeChars(toXorChars(raw61));
        strings[30] = decodeChars(toXorChars(raw62));
        strings[31] = decodeChars(toXorChars(raw63));
        strings[32] = decodeChars(toXorChars(raw64));
        strings[33] = decodeChars(toXorChars(raw65));
        strings[34] = decodeChars(toXorChars(raw66));
        strings[35] = decodeChars(toXorChars(raw67));
        strings[36] = decodeChars(toXorChars(raw68));
        strings[37] = decodeChars(toXorChars(raw69));
        strings[38] = decodeChars(toXorChars(raw70));
        strings[39] = decodeChars(toXorChars(raw71));
        strings[40] = decodeChars(toXorChars(raw72));
        strings[41] = decodeChars(toXorChars(raw73));
        strings[42] = decodeChars(toXorChars(raw0));
        strings[43] = decodeChars(toXorChars(raw1));
        strings[44] = decodeChars(toXorChars(raw2));
        strings[45] = decodeChars(toXorChars(raw3));
        strings[46] = decodeChars(toXorChars(raw4));
        strings[47] = decodeChars(toXorChars(raw5));
        strings[48] = decodeChars(toXorChars(raw6));
        strings[49] = decodeChars(toXorChars(raw7));
        strings[50] = decodeChars(toXorChars(raw8));
        strings[51] = decodeChars(toXorChars(raw9));
        strings[52] = decodeChars(toXorChars(raw10));
        strings[53] = decodeChars(toXorChars(raw11));
        strings[54] = decodeChars(toXorChars(raw12));
        strings[55] = decodeChars(toXorChars(raw13));
        strings[56] = decodeChars(toXorChars(raw14));
        strings[57] = decodeChars(toXorChars(raw15));
        strings[58] = decodeChars(toXorChars(raw16));
        strings[59] = decodeChars(toXorChars(raw17));
        strings[60] = decodeChars(toXorChars(raw18));
        strings[61] = decodeChars(toXorChars(raw19));
        strings[62] = decodeChars(toXorChars(raw20));
        strings[63] = decodeChars(toXorChars(raw21));
        strings[64] = decodeChars(toXorChars(raw22));
        strings[65] = decodeChars(toXorChars(raw23));
        strings[66] = decodeChars(toXorChars(raw24));
        strings[67] = decodeChars(toXorChars(raw25));
        strings[68] = decodeChars(toXorChars(raw26));
        strings[69] = decodeChars(toXorChars(raw27));
        strings[70] = decodeChars(toXorChars(raw28));
        strings[71] = decodeChars(toXorChars(raw29));
        strings[72] = decodeChars(toXorChars(raw30));
        strings[73] = decodeChars(toXorChars(raw31));
        // Assigned before any method can run, because every method that reads the table is only
        // reachable after class initialization finishes.
        stringTable = strings;
        logTag = ApptimizeEngine.class.getSimpleName();
        defaultName = decodeChars(toXorChars(""));

        // Built through a HashSet, so values that decode to equal strings collapse into one entry
        // and the final set can hold fewer than ten keys.
        Set<String> allowedValues = new HashSet<String>();
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedValues.add(decodeChars(toXorChars("")));
        allowedKeys = Collections.unmodifiableSet(allowedValues);

        // Each map is a HashMap, so a second put with a key equal to the first replaces the first
        // value.
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        environmentMap = Collections.unmodifiableMap(envMap);

        // The variable is reused, but each earlier map was wrapped before reassignment, so each
        // published map keeps its own entries.
        envMap = new HashMap<String, String>();
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        regionMap = Collections.unmodifiableMap(envMap);

        envMap = new HashMap<String, String>();
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        envMap.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        endpointMap = Collections.unmodifiableMap(envMap);
    }

    /**
     * Returns a RuntimeException instead of throwing it, so the caller chooses whether to rethrow.
     * Null means the case method ran, or baseline() ran in its place after a lookup or access
     * failure. Any RuntimeException raised inside, including one from baseline() or from reading
     * the record, is caught by the outer handler and returned.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestMethodInfo method,
                                                    String testName, DataStore store) {
        // Case name used when no record is given; a record replaces it with its own value.
        String caseName = stringTable[49];
        try {
            if (method != null) {
                caseName = method.getValue();
            }
            Method classMethod;
            try {
                // getMethod only finds public methods, inherited ones included, that take no
                // parameters.
                classMethod = test.getClass().getMethod(caseName);
            } catch (NoSuchMethodException e) {
                String resolvedCase = caseName;
                String fallbackName = null;
                // Tries one rewritten name. In the first branch the warning still shows the
                // original name; in the second it shows the rewritten one.
                if (caseName.contains(stringTable[35])) {
                    fallbackName = caseName.replace(stringTable[53], stringTable[62]);
                } else if (caseName.contains(stringTable[55])) {
                    fallbackName = caseName.replace(stringTable[32], stringTable[46]);
                    resolvedCase = fallbackName;
                }
                try {
                    if (fallbackName != null) {
                        classMethod = test.getClass().getMethod(fallbackName);
                        caseName = fallbackName;
                    } else {
                        classMethod = null;
                    }
                    // Null here means neither rewrite rule matched, so no second lookup was
                    // attempted.
                    if (classMethod == null) {
                        Log.warn(logTag, stringTable[61] + resolvedCase + stringTable[39] + testName + stringTable[52]);
                        caseName = stringTable[41];
                        // Runs baseline() in place of the missing case, so the caller still gets a
                        // run and sees null as success.
                        test.baseline();
                        return null;
                    }
                } catch (NoSuchMethodException e1) {
                    Log.warn(logTag, stringTable[61] + resolvedCase + stringTable[39] + testName + stringTable[52]);
                    caseName = stringTable[41];
                    test.baseline();
                    return null;
                }
            }

            // Logged only when a record drove the choice, not for the table's default name.
            if (method != null) {
                Log.verbose(logTag, stringTable[48] + testName + stringTable[60] + caseName + stringTable[56]);
            }

            // Any declared exception type that is not a RuntimeException rejects the method. For
            // example, throws IOException leads to a warning, baseline() and null, while throws
            // IllegalStateException passes. A declared Error is also rejected, since Error is not
            // a RuntimeException subtype.
            Class<?>[] exceptionTypes = classMethod.getExceptionTypes();
            int exIndex = 0;
            while (exIndex < exceptionTypes.length) {
                Class<?> exceptionType = exceptionTypes[exIndex];
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Log.warn(logTag, stringTable[63] + caseName + stringTable[51] + testName + stringTable[37]);
                    caseName = stringTable[33];
                    test.baseline();
                    return null;
                }
                exIndex++;
                if (RuntimeContext.mode != 0) {
                    break;
                }
            }
            // The store is refreshed for this test only when a record was given and a store
            // exists, and only once every check has passed, so a rejected method never reaches
            // this point.
            if (method != null && store != null) {
                String variableKey = LogFormatter.buildKey(stringTable[36], null, testName);
                store.refreshTest(variableKey);
            }
            try {
                classMethod.invoke(test);
                return null;
            } catch (IllegalAccessException e2) {
                Log.error(logTag, stringTable[38] + caseName + stringTable[44] + testName + stringTable[34], e2);
                caseName = stringTable[58];
                test.baseline();
                return null;
            } catch (InvocationTargetException e3) {
                // An unchecked exception from the case is unwrapped and handed back. Any other
                // cause, such as an Error, is only logged, null is returned and baseline() is not
                // run.
                if (e3.getCause() instanceof RuntimeException) {
                    Log.error(logTag, stringTable[50] + caseName + stringTable[42] + testName + stringTable[47], e3);
                    return (RuntimeException) e3.getCause();
                }
                Log.error(logTag, stringTable[40] + caseName + stringTable[54] + testName + stringTable[45], e3);
                return null;
            }
        } catch (RuntimeException e4) {
            Log.error(logTag, stringTable[59] + caseName + stringTable[57] + testName + stringTable[43], e4);
            return e4;
        }
    }

    /**
     * Looks up the record under a key built from the test name and uses it only if it is a
     * TestMethodInfo. A missing record, or one of another type, leaves method null, so
     * invokeTestMethod falls back to the default case name. If the lookup throws, baseline() runs
     * directly and any RuntimeException it raises is returned.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest instance) {
        TestMethodInfo method = null;
        try {
            String variableKey = LogFormatter.buildKey(stringTable[4], null, testName);
            VariableRecord record = store.findRecord(variableKey);
            if (record == null) {
                Log.debug(logTag, stringTable[8] + testName + stringTable[7]);
                if (RuntimeContext.mode != 0) {
                    Log.verbose(logTag, stringTable[6] + testName + stringTable[5]);
                }
            } else if (record instanceof TestMethodInfo) {
                method = (TestMethodInfo) record;
            } else {
                Log.verbose(logTag, stringTable[6] + testName + stringTable[5]);
            }
        } catch (Exception e) {
            Log.critical(logTag, stringTable[9], e);
            try {
                instance.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }
        // The store is passed along, but with a null record invokeTestMethod skips its refresh.
        return invokeTestMethod(instance, method, testName, store);
    }

    public DataStore getStore() {
        return store;
    }

    public MessageRouter getAnalytics() {
        return analytics;
    }

    public ConfigSnapshot getRuntimeConfig() {
        return runtimeState.getConfigSnapshot();
    }

    /**
     * Hands the given string to the store's trackEvent; setUserIdentifier is the method that
     * records the id on the device and in the store.
     */
    public void setUserId(String userId) {
        this.store.trackEvent(userId);
    }

    /**
     * Forwards to incrementMetric, while recordNumericValue forwards to trackMetric.
     */
    public void setNumericValue(String eventName, double value) {
        this.store.incrementMetric(eventName, value);
    }

    public void recordNumericValue(String metricName, double value) {
        this.store.trackMetric(metricName, value);
    }

    public void trackEvent(String eventName, EventData eventType, Map<String, Object> attributes) {
        // Copies the caller's map so later changes to it don't reach the store; a null map makes
        // the HashMap constructor throw NullPointerException.
        Map<String, Object> convertedMap = new HashMap<String, Object>(attributes);

        this.store.trackEventWithType(eventName, eventType, convertedMap);
    }

    /**
     * Returns the variable's default unless a record exists, its type equals the variable's type,
     * and, when the variable carries a hash, the record is a StringVariable with an equal hash.
     * Each mismatch logs a warning and reports VARIABLE_MISMATCH; a missing record is only logged
     * at debug level. The final cast is unchecked, so a wrong value type would only fail where the
     * caller uses the result.
     */
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        T fallback = (T) VariableAccessor.getDefaultValue(variable);
        String variableKey = VariableAccessor.getKey(variable);
        VariableRecord record = store.findRecord(variableKey);
        if (record == null) {
            Log.debug(logTag, stringTable[22] + LogFormatter.format(variableKey) + stringTable[13]);
            return fallback;
        }

        if (!record.getType().equals(VariableAccessor.getType(variable))) {
            Log.warn(logTag, stringTable[16] + LogFormatter.format(variableKey) + stringTable[21] + record.getType() + stringTable[15]);
            runtimeState.getReporter().recordEmpty(Status.VARIABLE_MISMATCH);
            return fallback;
        }

        String hash = VariableAccessor.getHash(variable);
        if (hash != null) {
            if (!(record instanceof StringVariable)) {
                Log.warn(logTag, stringTable[17] + LogFormatter.format(variableKey) + stringTable[24]);
                runtimeState.getReporter().recordEmpty(Status.VARIABLE_MISMATCH);
                return fallback;
            }

            String hashFromConfig = ((StringVariable) record).getHash();
            // A null hash from the config never equals a non-null variable hash, so it is treated
            // as a mismatch.
            if (!hash.equals(hashFromConfig)) {
                Log.warn(logTag, stringTable[19] + LogFormatter.format(variableKey)
                        + stringTable[23] + hashFromConfig + stringTable[18]);
                runtimeState.getReporter().recordEmpty(Status.VARIABLE_MISMATCH);
                return fallback;
            }
        }

        // Reached only after every check has passed, so a rejected read never marks the test in
        // the store.
        store.refreshTest(variableKey);

        // A record that does not use its default supplies its own value; otherwise the variable's
        // default is kept.
        Object effective = fallback;
        if (!record.usesDefault()) {
            effective = record.getValue();
        } else if (RuntimeContext.mode != 0) {
            effective = record.getValue();
        }

        Log.verbose(logTag, stringTable[14] + LogFormatter.format(variableKey) + stringTable[20] + effective + "");
        return (T) effective;
    }

    /**
     * The store is written before the router is told, so the router's handler already sees the new
     * attributes.
     */
    public void setAttributes(Map<String, Object> attributeMap) {
        this.store.setCustomAttributes(attributeMap);
        MessageRouter monitor = getAnalytics();
        if (monitor != null) {
            monitor.onAttributesChanged();
        }
    }

    public void setScopedAttribute(AttributeScope scope, String attributeName,
                                   Object attributeValue) {
        this.store.setAttribute(scope, attributeName, attributeValue);
        MessageRouter router = getAnalytics();
        if (router != null) {
            router.onAttributesChanged();
        }
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        this.store.updateAttributeMap(scope, attributes);
        MessageRouter router = getAnalytics();
        if (router != null) {
            router.onAttributesChanged();
        }
    }

    /**
     * Clears the scope through the store's refreshAttribute and then notifies the router, like the
     * setters.
     */
    public void clearScope(AttributeScope type) {
        this.store.refreshAttribute(type);
        MessageRouter router = getAnalytics();
        if (router != null) {
            router.onAttributesChanged();
        }
    }

    public Map<String, Object> getScopedAttributes(AttributeScope type) {
        return this.store.getAttributesByType(type);
    }

    /**
     * Shorthand for a lookup in the DEFAULT scope.
     */
    public Object getAttribute(String key) {
        return getScopedAttribute(AttributeScope.DEFAULT, key);
    }

    public Object getScopedAttribute(AttributeScope attributeType, String key) {
        return this.store.getAttribute(attributeType, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        return this.store.getInstantUpdateInfos();
    }

    /**
     * Exposes the store's tests snapshot, keyed by Long.
     */
    public Map<Long, Map<String, Object>> getPendingEvents() {
        return this.store.getTestsSnapshot();
    }

    public void setUserIdentifier(String id) {
        // A fixed table entry is printed instead of a null id, so the message never shows the word
        // null.
        DebugLog.print(stringTable[29] + (id == null ? stringTable[28] : id));

        // The id, null included, is stored on the device first and then given to the store
        // unchanged.
        DeviceUtils.storeUserId(appContext, id);
        this.store.setUserId(id);
    }

    public String getSessionId() {
        return this.store.getSessionId();
    }

    public String getInstallId() {
        return this.store.getInstallId();
    }

    /**
     * Forwards to the store's setter. Only the experiments-processed listeners have both an add
     * and a remove method here.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.store.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        this.store.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.store.setEnrollmentListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener l) {
        this.store.removeExperimentsProcessedListener(l);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener l) {
        this.store.addExperimentsProcessedListener(l);
    }

    /**
     * Each name from propertyNames, defaults included, must be in allowedKeys and have a non-null
     * value, or an exception naming the key is thrown. Each accepted value is trimmed and written
     * back into p. Long.parseLong rejects surrounding spaces, so " 5000 " only parses in
     * getPollingInterval after this trim has run.
     */
    public static void validateProperties(Properties p) {
        Enumeration<?> propertyKeys = p.propertyNames();
        while (propertyKeys.hasMoreElements()) {
            String key = (String) propertyKeys.nextElement();
            String prop = p.getProperty(key);
            if ((prop == null) || !allowedKeys.contains(key)) {
                throw new ApptimizeException(stringTable[30] + key);
            }
            p.setProperty(key, prop.trim());
            if (RuntimeContext.mode != 0) {
                break;
            }
        }
    }

    /**
     * If the first key is present, the value of a second property is returned as it is, possibly
     * null. Otherwise the value is resolved through environmentMap, which can throw for an unknown
     * value. getRegion and getEndpoint follow the same pattern with their own keys and maps.
     */
    public static String getEnvironment(Properties p) {
        if (p.containsKey(stringTable[1])) {
            return p.getProperty(stringTable[3]);
        } else {
            return lookupMapped(p, stringTable[2], environmentMap);
        }
    }

    public static String getRegion(Properties p) {
        if (p.containsKey(stringTable[25])) {
            return p.getProperty(stringTable[26]);
        } else {
            return lookupMapped(p, stringTable[27], regionMap);
        }
    }

    public static String getEndpoint(Properties p) {
        if (p.containsKey(stringTable[12])) {
            return p.getProperty(stringTable[11]);
        } else {
            return lookupMapped(p, stringTable[10], endpointMap);
        }
    }

    /**
     * Returns null when the key is absent, and throws with the key and value when the value is not
     * in the map. For example, with a map {a→x}, the value a gives x and the value b throws.
     */
    private static String lookupMapped(Properties p, String key, Map<String, String> m) {
        if (p.containsKey(key)) {
            String value = p.getProperty(key);
            if (!m.containsKey(value)) {
                throw new ApptimizeException(stringTable[72] + key + stringTable[71] + value);
            }
            return m.get(value);
        }
        return null;
    }

    /**
     * Returns null when no region resolves; calling getRegion first means an unknown region value
     * throws here too. An absent value also gives null, and a non-numeric value throws. Anything
     * under 3000, negatives included, is raised to 3000 with an info log: 1500 gives 3000 and 5000
     * stays 5000.
     */
    public static Long getPollingInterval(Properties p) {
        if (getRegion(p) == null) {
            return null;
        }
        Long result = null;
        String raw = p.getProperty(stringTable[67]);
        if (raw != null) {
            try {
                result = Long.parseLong(raw);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(stringTable[65]);
            }
            if (result != null && result < 3000) {
                Log.info(logTag, stringTable[66]);
                return 3000L;
            }
        }
        return result;
    }

    /**
     * Same rules as getPollingInterval with its own key: null without a region, a throw for
     * non-numbers, and a minimum of 3000.
     */
    public static Long getRefreshInterval(Properties p) {
        if (getRegion(p) == null) {
            return null;
        }
        Long result = null;
        String raw = p.getProperty(stringTable[69]);
        if (raw != null) {
            try {
                result = Long.parseLong(raw);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(stringTable[68]);
            }
            if (result != null && result < 3000) {
                Log.info(logTag, stringTable[70]);
                return 3000L;
            }
        }
        return result;
    }

    /**
     * Has three outcomes: null when the property is absent, true only for the text true in any
     * letter case, and false for any other text.
     */
    public static Boolean getOptionalBoolean(Properties p) {
        String bool = p.getProperty(stringTable[64]);
        if (bool != null) {
            return Boolean.valueOf(bool);
        }
        return null;
    }

    /**
     * Returned unchanged, so it is null when absent and untrimmed unless validateProperties ran
     * first.
     */
    public static String getAccountKey(Properties p) {
        return p.getProperty(stringTable[31]);
    }

    /**
     * Absent means false; otherwise the same Boolean.valueOf rule applies. isDebugEnabled follows
     * the same rule with its own key.
     */
    public static boolean isLoggingEnabled(Properties p) {
        String logging = p.getProperty(stringTable[0]);
        if (logging != null) {
            return Boolean.valueOf(logging);
        }
        return false;
    }

    public static boolean isDebugEnabled(Properties p) {
        String debugEnabled = p.getProperty(stringTable[73]);
        if (debugEnabled != null) {
            return Boolean.valueOf(debugEnabled);
        }
        return false;
    }

    /**
     * Keeps every argument as given, with no null checks and no copying of the Properties object.
     * It does not open storage; call initialize before using the executors.
     */
    public ApptimizeEngine(DataStore store,
                           MessageRouter analytics,
                           RuntimeContext runtimeState,
                           Context context,
                           String apiKey,
                           TaskQueue primaryExecutor,
                           TaskQueue secondaryExecutor,
                           ApptimizeOptions options,
                           Properties properties,
                           boolean enabled) {
        this.store = store;
        this.analytics = analytics;
        this.runtimeState = runtimeState;
        this.appContext = context;
        this.apiKey = apiKey;
        this.primaryExecutor = primaryExecutor;
        this.secondaryExecutor = secondaryExecutor;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;

        if (RuntimeContext.mode != 0) {
            RuntimeFlags.state = !RuntimeFlags.state;
        }
    }

    public void initialize() {
        initializeSdk(this.primaryExecutor, this.secondaryExecutor, this.appContext, this.runtimeState);
    }

    /**
     * Storage is opened first, then preferences are registered, then old files are cleaned up, and
     * finally device info is configured from the context.
     */
    public static void initializeSdk(
        TaskQueue primaryExecutor,
        TaskQueue secondaryExecutor,
        Context context,
        RuntimeContext runtimeState) {
        initializeStores(primaryExecutor, secondaryExecutor);
        SdkPreferences.getInstance().register(context);
        SdkInitializer.cleanOldFiles(context, runtimeState);
        DeviceInfo.configure(ContextHelper.from(context));
    }

    public static void initializeStores(
        TaskQueue primaryExecutor,
        TaskQueue secondaryExecutor) {
        // allowThreadDiskWrites lets the calling thread write to disk while the files open; the
        // finally block restores the prior policy even if open() throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryExecutor.getStorage().open();
            secondaryExecutor.getStorage().open();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds a fresh record from the name and fingerprint, so invokeTestMethod logs the chosen
     * case and refreshes the store whenever a store is present.
     */
    public RuntimeException enrollTestByName(ApptimizeTest instance, String testName, String testFingerprint) {
        return invokeTestMethod(instance, new TestMethodInfo(testName, testFingerprint, false, null, null), testName, store);
    }

    /**
     * Changes chars only when the input is shorter than two characters, XORing each with a fixed
     * key; longer input comes back as its plain char array.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (52 + 0 % 5));
            }
        }

        return chars;
    }

    /**
     * Edits the given array in place, XORing each char with one of five keys picked by its
     * position modulo 5. The result is interned, so equal results share one String instance.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 9);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 45);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 75);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 36);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 52);
            }
        }

        return new String(chars).intern();
    }

    /**
     * Package-private access to the same context that getRuntimeConfig and getVariableValue use.
     */
    RuntimeContext getRuntimeContext() {
        return runtimeState;
    }
}
