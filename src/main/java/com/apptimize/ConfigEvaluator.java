/*
 * Turns experiment configs into an evaluated ConfigSnapshot, and keeps two ConfigManagers, primary
 * and staged, choosing which one is active. A new config passes through the stage chain and then
 * NewConfigEvaluateTask. Re-evaluating the stored config passes through the reevaluation chain and
 * StoredConfigEvaluateTask. Both paths end in evaluate, which runs visitor pipelines for group
 * rules, targeting keys and enrollment, stores the snapshot, and posts notifications to listeners
 * on the background executor. State-changing methods synchronize on this instance, and snapshot or
 * staging changes are recorded through processSync when it exists.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigEvaluator implements LifecycleHook
{
    /**
     * Log tag, set to the simple class name in the static initializer.
     */
    static final String TAG;
    /**
     * Manager whose config counts as current. It is primaryManager normally and stagedManager
     * while staging is on; isStagedConfigActive compares the two by identity.
     */
    ConfigManager activeManager;
    private final DataStore dataStore;
    private final SdkSettingsHolder serverSettings;
    private final ConfigManager primaryManager;
    private final String deviceId;
    private final String appVersion;
    private String userId;
    private final List<ConfigStage> stages;
    /**
     * Result of the latest evaluation, or null before any evaluation. It is read by getVersion, h
     * and j, which are all synchronized.
     */
    private ConfigSnapshot snapshot;
    private TaskQueue primaryStore;
    private final ConfigManager stagedManager;
    private final RuntimeContext runtime;
    /**
     * Counts calls to k while staging is active. a(container) resets it to 0.
     */
    private int stagedIdleCount;
    /**
     * Stays null if the reflective setup in the constructor fails, which is why every record call
     * checks it first.
     */
    private SyncedObject processSync;
    private final FeatureFlags featureFlags;
    private GroupSource groupSource;
    /**
     * Copy-on-write, so adding a listener never disturbs an iteration already in progress.
     */
    List<EvaluationListener> listeners;
    private static final String[] STRINGS;
    
    public ConfigEvaluator(final ConfigManager active, final TaskQueue store, final TaskQueue stagedStore, final List<ConfigStage> stages, final DataStore dataStore, final SdkSettingsHolder serverSettings, final FeatureFlags featureFlags, final String deviceId, final String userId, final String appVersion, final RuntimeContext runtime, final GroupSource groupSource) {
        this.stagedIdleCount = 0;
        this.listeners = new CopyOnWriteArrayList<EvaluationListener>();
        this.activeManager = active;
        this.primaryManager = active;
        this.primaryStore = store;
        this.stages = stages;
        this.dataStore = dataStore;
        this.serverSettings = serverSettings;
        this.featureFlags = featureFlags;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.runtime = runtime;
        this.groupSource = groupSource;
        // a(String) only stores the user id. It runs again at the end of the constructor.
        this.a(userId);
        Log.info(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[6]);
        // The staged manager has its own store. If that store already yields a config when the
        // manager is created, the staged config becomes active at once and a sync is triggered.
        this.stagedManager = new ConfigManager(stagedStore, runtime, true);
        if (this.stagedManager.getConfig() != null) {
            this.activeManager = this.stagedManager;
            this.stagedManager.triggerSync();
        }
        try {
            // Registers three methods of this class, looked up reflectively by parameter types,
            // under names from STRINGS. If any lookup throws NoSuchMethodException, build is never
            // reached, processSync stays null, and the failure is only logged.
            this.processSync = new SyncedObjectBuilder(this).addMethod(ConfigEvaluator.STRINGS[10], ConfigEvaluator.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addMethod(ConfigEvaluator.STRINGS[8], ConfigEvaluator.class.getDeclaredMethod("", new Class[0])).addMethod(ConfigEvaluator.STRINGS[7], ConfigEvaluator.class.getDeclaredMethod("", Map.class)).build(runtime.getSettings());
        }
        catch (NoSuchMethodException ex) {
            Log.warn(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[9], ex);
        }
        this.a(userId);
    }
    
    @Override
    public synchronized long getVersion() {
        // The version is an Adler32 checksum over the canonical form of the experiment ids, then
        // the keys. The order of the two updates affects the value.
        final Adler32 adler32 = new Adler32();
        Set experimentIds = new HashSet();
        Set keys = new HashSet();
        // With no snapshot, both sets are empty, so every call before the first evaluation returns
        // the same value.
        if (this.snapshot != null) {
            experimentIds = this.snapshot.getExperimentIds();
            keys = this.snapshot.getKeys();
        }
        CryptoUtil.update(adler32, CryptoUtil.canonical(experimentIds));
        CryptoUtil.update(adler32, CryptoUtil.canonical(keys));
        return adler32.getValue();
    }
    
    /**
     * start, requestSave and onSaved do nothing in this class.
     */
    @Override
    public void start() {
    }
    
    @Override
    public void requestSave() {
    }
    
    @Override
    public void onSaved() {
    }
    
    /**
     * Entry point for a freshly obtained config. With the primary manager active, it takes the
     * compare-and-evaluate path in the nine-argument overload. With staging active, the config is
     * only stored in the primary manager and task runs, so the staged config keeps driving
     * evaluation until staging ends.
     */
    public synchronized void a(final ExperimentsContainer container, final String primary, final String secondary, final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        if (!this.isStagedConfigActive()) {
            this.a(container, primary, secondary, false, batch, ids, full, attributes, task);
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        this.primaryManager.setConfig(new ExperimentState2(this.appVersion, primary, secondary, this.runtime.clock().now(), this.runtime.clock().realtime(), container, ids, DeviceUtils.getSdkVersion(), false));
        if (task != null) {
            task.run();
        }
    }
    
    public synchronized void a(final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        // The flag only decides whether the early returns below are taken. When it is false, each
        // handled case returns rather than falling through to the next one.
        final boolean flag = RuntimeState.stopLoops;
        // Re-evaluates whatever config the active manager holds. If that config is missing, only
        // task runs, so task must not be null on that path.
        final ExperimentState2 config = this.activeManager.getConfig();
        if (config != null) {
            final ExperimentsBase base = config.getData();
            if (base instanceof ExperimentsContainer) {
                // For container data, the reevaluation stages run first, and
                // StoredConfigEvaluateTask then carries out the evaluation.
                this.runReevaluationStages(base, new StoredConfigEvaluateTask(this, base, batch, config, ids, full, attributes, task));
                if (!flag) {
                    return;
                }
            }
            // Building the empty-state snapshot reads the primary store, so StrictMode disk access
            // is allowed on this thread for that step. The previous policy is restored in finally,
            // even if evaluation throws.
            final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            try {
                final ConfigSnapshot previous = this.snapshot;
                this.snapshot = EmptyStateEvaluator.evaluate(this.primaryStore.getStorage(), this.runtime);
                this.notifySnapshotChanged(previous, this.snapshot, SnapshotSource.THIS_PROCESS);
            }
            finally {
                StrictMode.setThreadPolicy(allowThreadDiskWrites);
            }
            // The reevaluation stages run after the empty-state snapshot is set, and
            // EmptyStateDoneTask runs the caller's task afterwards.
            this.runReevaluationStages(base, new EmptyStateDoneTask(this, task));
            if (!flag) {
                return;
            }
        }
        Log.debug(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[0]);
        task.run();
    }
    
    /**
     * Skips evaluation when the active manager now holds newer data than base. For example, stored
     * version 7 against base version 5 returns at once, while equal versions still evaluate. base
     * is cast to ExperimentsContainer, so it must be one.
     */
    private synchronized void evaluateUnlessNewerStored(final ExperimentsBase base, final EventState batch, final ExperimentState2 config, final Set<Long> ids, final boolean full, final ExperimentState attributes) {
        final ExperimentState2 current = this.f();
        if (current != null && current.getData().getVersion() > base.getVersion()) {
            return;
        }
        this.evaluate((ExperimentsContainer)base, batch, config, ids, full, attributes);
    }
    
    public void a(final String userId) {
        this.userId = userId;
    }
    
    /**
     * Wraps a stage cursor, the final task and base in a NewConfigStageTask. The static form lets
     * task classes build further links.
     */
    static Task newConfigStep(final ExperimentsBase base, final ListCursor<ConfigStage> observers, final Task task) {
        return new NewConfigStageTask(observers, task, base);
    }
    
    private static Task reevaluationStep(final ExperimentsBase base, final ListCursor<ConfigStage> observers, final Task task) {
        return new ReevaluationStageTask(observers, task, base);
    }
    
    private void runNewConfigStages(final ExperimentsBase base, final Task task) {
        // Starts the new-config chain on the calling thread, with a fresh cursor over stages.
        newConfigStep(base, ListCursor.of(this.stages), task).run();
    }
    
    private void runReevaluationStages(final ExperimentsBase base, final Task task) {
        // Starts the reevaluation chain on the calling thread, with a fresh cursor over stages.
        reevaluationStep(base, ListCursor.of(this.stages), task).run();
    }
    
    /**
     * Acts only when running in the same process and while staging is active. The first call
     * triggers a sync of the staged manager, and the second call leaves staging through a(). Later
     * calls (3, 4, ...) change only the counter, because just 1 and 2 are tested.
     */
    void k() {
        if (!this.runtime.getSettings().isInSameProcess()) {
            return;
        }
        if (!this.isStagedConfigActive()) {
            return;
        }
        ++this.stagedIdleCount;
        if (this.stagedIdleCount == 2) {
            this.a();
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        if (this.stagedIdleCount == 1) {
            this.activeManager.triggerSync();
        }
    }
    
    /**
     * Switches to staging. Under the lock, it resets the idle count, makes the staged manager
     * active, syncs it and asks it to save. Outside the lock, it passes the container to dataStore
     * and records it through processSync, together with the current version. A JSON failure is
     * logged and reported to the reporter, not thrown.
     */
    public void a(final ExperimentsContainer container) {
        synchronized (this) {
            this.stagedIdleCount = 0;
            Log.info(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[15]);
            this.activeManager = this.stagedManager;
            this.activeManager.triggerSync();
            this.activeManager.requestSave();
        }
        this.dataStore.a(container, "", null, true);
        try {
            if (this.processSync != null) this.processSync.record(ConfigEvaluator.STRINGS[17], this.getVersion(), JsonMaps.toMap(container.toJson()));
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[16], ex);
            this.runtime.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    /**
     * Leaves staging. The outgoing manager is synced before activeManager swaps back to
     * primaryManager. Then, outside the lock, the primary container is passed to dataStore with
     * its urls hash and etag, and the switch is recorded with one null argument.
     */
    public void a() {
        ExperimentsBase base = null;
        ExperimentState2 config;
        synchronized (this) {
            this.activeManager.triggerSync();
            this.activeManager = this.primaryManager;
            config = this.activeManager.getConfig();
            if (config != null) {
                base = config.getData();
            }
        }
        // base is set only when config is non-null, so config cannot be null inside this branch.
        if (base instanceof ExperimentsContainer) {
            this.dataStore.a((ExperimentsContainer)base, config.getUrlsHash(), config.getEtag(), true);
        }
        if (this.processSync != null) this.processSync.record(ConfigEvaluator.STRINGS[13], this.getVersion(), new Object[] { null });
    }
    
    /**
     * A null map ends staging through a(). Otherwise the map is parsed into a container and
     * installed with a(container). A parse failure is logged and reported, and the current state
     * is left unchanged.
     */
    public void setStagedExperimentsFromMap(final Map<Object, Object> map) {
        if (map == null) {
            this.a();
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        ExperimentsContainer container = null;
        try {
            container = ExperimentsContainer.fromJson(JsonMaps.fromMap(map), this.runtime);
        }
        catch (JSONException | MissingKeyException ex) {
            Log.error(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[14], ex);
            this.runtime.getReporter().recordError(Status.FAILED, ex);
        }
        if (container != null) {
            this.a(container);
        }
    }
    
    /**
     * Builds the next ExperimentState2 from the container and the clocks. If force is false and
     * configChanged says nothing relevant differs, the stored config is only replaced and task
     * runs without re-evaluation. Otherwise the new-config stages run, and the chain ends in
     * NewConfigEvaluateTask, which receives the container's version.
     */
    synchronized void a(final ExperimentsContainer container, final String primary, final String secondary, final boolean force, final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        final ExperimentState2 current = this.activeManager.getConfig();
        final ExperimentState2 next = new ExperimentState2(this.appVersion, primary, secondary, this.runtime.clock().now(), this.runtime.clock().realtime(), container, ids, DeviceUtils.getSdkVersion(), true);
        if (!force && !configChanged(current, next)) {
            this.activeManager.setConfig(next);
            if (task != null) {
                task.run();
            }
            return;
        }
        final int version = container.getVersion();
        this.runNewConfigStages(container, new NewConfigEvaluateTask(this, version, next, container, batch, ids, full, attributes, task));
    }
    
    /**
     * Converts each VariableRecord to a plain map through its JSON form, keeping the keys. One
     * JSONException aborts the whole conversion.
     */
    private static Map<String, Map<Object, Object>> variablesToMaps(final Map<String, VariableRecord> map) throws JSONException {
        final boolean flag = RuntimeState.stopLoops;
        final Map result = new HashMap();
        for (final Map.Entry<String, VariableRecord> entry : map.entrySet()) {
            result.put(entry.getKey(), JsonMaps.toMap(entry.getValue().toJson()));
            if (flag) {
                break;
            }
        }
        return (Map<String, Map<Object, Object>>)result;
    }
    
    /**
     * Inverse of variablesToMaps: each map is parsed with Flags.fromJson and cast to
     * VariableRecord. A result of another type is rethrown as JSONException, so callers handle a
     * single error type.
     */
    private Map<String, VariableRecord> variablesFromMaps(final Map<String, Map<Object, Object>> map) throws JSONException {
        final boolean flag = RuntimeState.stopLoops;
        final HashMap<String, VariableRecord> result = new HashMap<String, VariableRecord>();
        for (final Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                result.put(entry.getKey(), (VariableRecord)Flags.fromJson(JsonMaps.fromMap(entry.getValue()), this.runtime));
            }
            catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
            if (flag) {
                break;
            }
        }
        return result;
    }
    
    /**
     * Rebuilds a snapshot from plain maps and lists of the same shapes that setSnapshot records.
     * It tags the change as OTHER_PROCESS and records nothing itself. If parsing fails, the
     * exception comes before the assignment, so the old snapshot stays and the error is logged and
     * reported.
     */
    private synchronized void setSnapshotFromMaps(final Map<Object, Object> config, final Map<String, Map<Object, Object>> variables, final Map<String, Map<Object, Object>> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<Object> results) {
        try {
            final ConfigSnapshot previous = this.snapshot;
            this.snapshot = new ConfigSnapshot(ExperimentState2.fromJson(JsonMaps.fromMap(config), this.runtime), this.variablesFromMaps(variables), this.variablesFromMaps(ruleVariables), counters, ids, names, NamedId.listFromJson(JsonMaps.fromList(results)));
            this.notifySnapshotChanged(previous, this.snapshot, SnapshotSource.OTHER_PROCESS);
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[11], ex);
            this.runtime.getReporter().recordError(Status.FAILED, ex);
        }
        catch (MissingKeyException ex) {
            Log.error(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[12], ex);
            this.runtime.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    /**
     * Stores the new snapshot, posts a THIS_PROCESS change notification, then records every part
     * in map or list form through processSync. A conversion failure is logged and reported, and
     * the new snapshot stays in place.
     */
    private synchronized void setSnapshot(final ExperimentState2 config, final Map<String, VariableRecord> variables, final Map<String, VariableRecord> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<NamedId> results) {
        final ConfigSnapshot previous = this.snapshot;
        this.snapshot = new ConfigSnapshot(config, variables, ruleVariables, counters, ids, names, results);
        this.notifySnapshotChanged(previous, this.snapshot, SnapshotSource.THIS_PROCESS);
        try {
            // getVersion runs after the assignment above, so the recorded version is the checksum
            // of the new snapshot.
            if (this.processSync != null) this.processSync.record(ConfigEvaluator.STRINGS[3], this.getVersion(), JsonMaps.toMap(config.toJson()), variablesToMaps(variables), variablesToMaps(ruleVariables), counters, ids, names, JsonMaps.toList(NamedId.toJsonArray(results)));
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[2], ex);
            this.runtime.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    /**
     * Full evaluation of one container. It refreshes feature flags, builds the attribute state,
     * applies group rules, collects targeting keys, enrolls variants and evaluates config rules.
     * It then splits the batch's subscriptions into kept and pending, applies collected server
     * settings, and publishes the snapshot and event state.
     */
    private synchronized void evaluate(final ExperimentsContainer container, final EventState batch, final ExperimentState2 config, final Set<Long> ids, final boolean full, final ExperimentState attributes) {
        final boolean flag = RuntimeState.stopLoops;
        // pending starts as a copy of all batch entries. Entries from the map that enrollment did
        // not keep are appended to it further down.
        final List pending = new ArrayList(batch.getEntries());
        final Map entries = batch.getEntryMap();
        // Feature flags must be evaluated first, because the next line reads their result through
        // featureFlags.a().
        this.featureFlags.evaluate(container.getFeatureFlags(), attributes);
        // current extends the caller's attributes with flags, groups and the container version.
        // Every condition below is evaluated against this state.
        final ExperimentState current = attributes.withFlags(this.featureFlags.a()).withGroups(this.groupSource.currentGroups()).withVersion(container.getVersion());
        final Map<String, VariableRecord> variables = new HashMap<String, VariableRecord>();
        final Map<String, VariableRecord> ruleVariables = new HashMap<String, VariableRecord>();
        final Map<String, Long> counters = new HashMap<String, Long>();
        final Map<Long, Subscription> kept = new HashMap<Long, Subscription>();
        final Set<Long> activeIds = new HashSet<Long>();
        final List<NamedId> results = new ArrayList<NamedId>();
        final EventSink sink = EventSink.create();
        int mismatch = 0;
        // Failing container conditions do not stop evaluation. They only set mismatch to 1, which
        // blocks rules that would match through their all-conditions.
        if (!allConditionsMatch(container.getConditions(), current)) {
            mismatch = 1;
        }
        // Group rules are applied only when no ids are forced or when full is set. For example,
        // ids {12} with full false skips them.
        if (ids.isEmpty() || full) {
            applyGroupRules(container, ruleVariables, counters, results, current, this.runtime);
        }
        final Set<String> collectedIds = collectTargetingKeys(container, ids, current);
        // Fills kept, variables, activeIds, counters and results, and gathers server settings into
        // sink.
        enrollVariants(container, entries, kept, variables, activeIds, counters, results, sink, ids, current, this.deviceId, this.userId, this.runtime);
        for (final ConfigRule rule : container.getRules()) {
            // A rule adds its result when any of its any-conditions holds, or when all of its
            // all-conditions hold and mismatch is 0. With mismatch 1, only any-conditions can
            // match. An empty any-list never matches, and an empty or null all-list always passes.
            if (anyConditionMatches(rule.getAnyConditions(), current) || (allConditionsMatch(rule.getAllConditions(), current) && mismatch == 0)) {
                results.add(rule.getResult());
            }
            if (flag) {
                break;
            }
        }
        // Subscriptions in the entry map whose key enrollment did not keep are moved to pending.
        for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet()) {
            final Long key = (Long)entry.getKey();
            if (!kept.containsKey(key)) {
                pending.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.serverSettings.applyCollected(sink.getValues());
        // The snapshot is set before publishEventState, so the version recorded with the event
        // state already reflects this evaluation.
        this.setSnapshot(config, variables, ruleVariables, counters, activeIds, collectedIds, results);
        this.publishEventState(new EventState(kept, pending, -1L));
        Log.debug(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[5] + collectedIds);
        Log.info(ConfigEvaluator.TAG, ConfigEvaluator.STRINGS[4]);
    }
    
    /**
     * Returns at the first condition that evaluates to true. A null result counts as false, and an
     * empty list gives false.
     */
    private static boolean anyConditionMatches(final List<Condition> conditions, final ExperimentState attributes) {
        final boolean flag = RuntimeState.stopLoops;
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(attributes);
            if (result != null && result) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }
    
    /**
     * A null list means no constraint and gives true, as does an empty list. The first condition
     * that evaluates to null or false fails the whole list.
     */
    private static boolean allConditionsMatch(final List<Condition> conditions, final ExperimentState attributes) {
        final boolean flag = RuntimeState.stopLoops;
        if (conditions == null) {
            return true;
        }
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(attributes);
            if (result == null || !result) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }
    
    /**
     * Walks the container with a visitor filtered first by forced ids, then by targeting on the
     * attributes. The collector is given those same filter instances and returns the keys it
     * gathered.
     */
    private static Set<String> collectTargetingKeys(final ExperimentsContainer container, final Set<Long> ids, final ExperimentState attributes) {
        final TargetingKeyCollector collector = new TargetingKeyCollector();
        final ForcedVariantFilter forcing = new ForcedVariantFilter(ids);
        TargetingKeyCollector.setForcing(collector, forcing);
        final ViewStateTracker targeting = new ViewStateTracker(attributes);
        TargetingKeyCollector.setTargeting(collector, targeting);
        final TargetingKeyVisitor visitor = new TargetingKeyVisitor(collector);
        visitor.addFilter(forcing);
        visitor.addFilter(targeting);
        container.accept(visitor);
        return TargetingKeyCollector.getKeys(collector);
    }
    
    /**
     * Wires the enrollment pipeline. The visitor applies the targeting, forcing, bucketing,
     * enrollment and variant filters in that order. The listener chain puts the gate ahead of the
     * variant collector and the event forwarder. The setters link the same filter instances to one
     * another, so every part works on shared objects.
     */
    private static void enrollVariants(final ExperimentsContainer container, final Map<Long, Subscription> entries, final Map<Long, Subscription> kept, final Map<String, VariableRecord> variables, final Set<Long> activeIds, final Map<String, Long> counters, final List<NamedId> results, final EventSink sink, final Set<Long> ids, final ExperimentState attributes, final String deviceId, final String userId, final RuntimeContext config) {
        final EnrolledVariantCollector variantCollector = new EnrolledVariantCollector(entries, kept, activeIds, variables, counters, results, config);
        final EnrollmentGate gate = new EnrollmentGate(null);
        final EventForwarder eventForwarder = new EventForwarder(sink);
        final ChainedListener pipeline = new ChainedListener(gate, new ChainedListener(variantCollector, eventForwarder));
        final ViewStateTracker targeting = new ViewStateTracker(attributes);
        final BucketingFilter bucketing = new BucketingFilter();
        final EnrollmentFilter enrolled = new EnrollmentFilter();
        final ForcedVariantFilter forcing = new ForcedVariantFilter(ids);
        final VariantFilter variantFilter = new VariantFilter();
        final EnrollmentVisitor visitor = new EnrollmentVisitor(deviceId, userId, pipeline);
        visitor.addFilter(targeting);
        visitor.addFilter(forcing);
        visitor.addFilter(bucketing);
        visitor.addFilter(enrolled);
        visitor.addFilter(variantFilter);
        EnrollmentFilter.setBucketing(enrolled, bucketing);
        EnrollmentFilter.setTargeting(enrolled, targeting);
        EnrollmentFilter.setForcing(enrolled, forcing);
        BucketingFilter.setVisitor(bucketing, visitor);
        EnrollmentGate.setTargeting(gate, targeting);
        EnrollmentGate.setForcing(gate, forcing);
        EnrollmentGate.setEnrolled(gate, enrolled);
        EventForwarder.setCallback(eventForwarder, enrolled);
        EnrolledVariantCollector.setVariant(variantCollector, variantFilter);
        EnrolledVariantCollector.setEnrolled(variantCollector, enrolled);
        // All wiring above must be complete before the walk starts.
        container.accept(visitor);
    }
    
    /**
     * Visits the container with the targeting filter, then the group filter. The rule set writes
     * into the given maps and list, which evaluate passes in as ruleVariables, counters and
     * results.
     */
    private static void applyGroupRules(final ExperimentsContainer container, final Map<String, VariableRecord> variables, final Map<String, Long> counters, final List<NamedId> results, final ExperimentState attributes, final RuntimeContext config) {
        final GroupRuleSet ruleSet = new GroupRuleSet(variables, counters, results, config);
        final ExperimentGroupFilter groupFilter = new ExperimentGroupFilter();
        GroupRuleSet.setGroups(ruleSet, groupFilter);
        final ViewStateTracker targeting = new ViewStateTracker(attributes);
        GroupRuleSet.setTargeting(ruleSet, targeting);
        container.accept(new GroupRuleVisitor(ruleSet).addFilter(targeting).addFilter(groupFilter));
    }
    
    /**
     * True when there is no current config, the data version grew, the current data is not a
     * container, or the urls hash or SDK version differs. For example, current 8 and next 8 with
     * the same hash and SDK gives false. next's urls hash and SDK version must be non-null for the
     * equals calls.
     */
    private static boolean configChanged(final ExperimentState2 current, final ExperimentState2 next) {
        return current == null || next.getData().getVersion() > current.getData().getVersion() || !(current.getData() instanceof ExperimentsContainer) || !next.getUrlsHash().equals(current.getUrlsHash()) || !next.getSdkVersion().equals(current.getSdkVersion());
    }
    
    public synchronized void addListener(final EvaluationListener listener) {
        this.listeners.add(listener);
    }
    
    private synchronized void publishEventState(final EventState batch) {
        // Listener notification is posted to ThreadPools.backgroundExecutor through the runtime
        // clock, rather than run here. The record carries only the version.
        this.runtime.clock().post(ThreadPools.backgroundExecutor, new EventStateNotifyTask(this, batch));
        if (this.processSync != null) this.processSync.record(ConfigEvaluator.STRINGS[1], this.getVersion());
    }
    
    private synchronized void notifyRemoteEventState() {
        // Posts RemoteEventStateNotifyTask to the background executor.
        this.runtime.clock().post(ThreadPools.backgroundExecutor, new RemoteEventStateNotifyTask(this));
    }
    
    /**
     * kind tells listeners whether the snapshot was evaluated here or rebuilt from another
     * process's record.
     */
    private synchronized void notifySnapshotChanged(final ConfigSnapshot before, final ConfigSnapshot after, final SnapshotSource kind) {
        this.runtime.clock().post(ThreadPools.backgroundExecutor, new SnapshotChangeNotifyTask(this, before, after, kind));
    }
    
    /**
     * Identity check: true exactly while activeManager is not primaryManager.
     */
    final synchronized boolean isStagedConfigActive() {
        return this.activeManager != this.primaryManager;
    }
    
    /**
     * Config of whichever manager is active, staged or primary.
     */
    public synchronized ExperimentState2 f() {
        return this.activeManager.getConfig();
    }
    
    public synchronized Set<Long> h() {
        // An immutable empty set stands in when no snapshot exists yet.
        Set<Long> experimentIds = Collections.emptySet();
        if (this.snapshot != null) {
            experimentIds = this.snapshot.getExperimentIds();
        }
        return experimentIds;
    }
    
    public synchronized ConfigSnapshot j() {
        return this.snapshot;
    }
    
    // static bridges used by the task classes to reach private members
    static void evaluateUnlessNewerStored(final ConfigEvaluator manager, final ExperimentsBase base, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
        manager.evaluateUnlessNewerStored(base, batch, config, ids, full, attributes);
    }
    
    static Task createReevaluationStep(final ExperimentsBase base, final ListCursor observers, final Task task) {
        return reevaluationStep(base, observers, task);
    }
    
    static void evaluate(final ConfigEvaluator manager, final ExperimentsContainer container, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
        manager.evaluate(container, batch, config, ids, full, attributes);
    }
    
    static {
        // encrypted string table, decoded with a repeating five-value XOR key
        final String[] table = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < table.length; ++index) {
            final char[] chars = table[index].toCharArray();
            for (int position = 0; position < chars.length; ++position) {
                final int key;
                switch (position % 5) {
                    case 0: {
                        key = 113;
                        break;
                    }
                    case 1: {
                        key = 75;
                        break;
                    }
                    case 2: {
                        key = 102;
                        break;
                    }
                    case 3: {
                        key = 13;
                        break;
                    }
                    default: {
                        key = 99;
                        break;
                    }
                }
                chars[position] = (char)(chars[position] ^ key);
            }
            // Each entry is interned, so equal entries share one String instance.
            table[index] = new String(chars).intern();
        }
        // STRINGS is assigned only after every entry has been transformed, so later reads always
        // see finished text.
        STRINGS = table;
        TAG = ConfigEvaluator.class.getSimpleName();
    }
}
