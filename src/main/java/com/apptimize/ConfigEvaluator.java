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
    static final String d;
    ConfigManager h;
    private final DataStore c;
    private final SdkSettingsHolder p;
    private final ConfigManager g_2;
    private final String q;
    private final String n;
    private String m;
    private final List<ConfigStage> r;
    private ConfigSnapshot o;
    private TaskQueue k;
    private final ConfigManager a;
    private final RuntimeContext j;
    private int i;
    private Experiment e;
    private final FeatureFlags b;
    private GroupSource l;
    List<EvaluationListener> f;
    private static final String[] s;
    
    public ConfigEvaluator(final ConfigManager active, final TaskQueue store, final TaskQueue stagedStore, final List<ConfigStage> observers, final DataStore reporter, final SdkSettingsHolder tracker, final FeatureFlags idProvider, final String appKey, final String userKey, final String sessionId, final RuntimeContext config, final GroupSource sampler) {
        this.i = 0;
        this.f = new CopyOnWriteArrayList<EvaluationListener>();
        this.h = active;
        this.g_2 = active;
        this.k = store;
        this.r = observers;
        this.c = reporter;
        this.p = tracker;
        this.b = idProvider;
        this.q = appKey;
        this.n = sessionId;
        this.j = config;
        this.l = sampler;
        this.a(userKey);
        Log.info(ConfigEvaluator.d, ConfigEvaluator.s[6]);
        this.a = new ConfigManager(stagedStore, config, true);
        if (this.a.getConfig() != null) {
            this.h = this.a;
            this.a.triggerSync();
        }
        try {
            this.e = new ExperimentBuilder(this).addMethod(ConfigEvaluator.s[10], ConfigEvaluator.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addMethod(ConfigEvaluator.s[8], ConfigEvaluator.class.getDeclaredMethod("", new Class[0])).addMethod(ConfigEvaluator.s[7], ConfigEvaluator.class.getDeclaredMethod("", Map.class)).build(config.getSettings());
        }
        catch (NoSuchMethodException ex) {
            Log.warn(ConfigEvaluator.d, ConfigEvaluator.s[9], ex);
        }
        this.a(userKey);
    }
    
    @Override
    public synchronized long getVersion() {
        final Adler32 adler32 = new Adler32();
        Set experimentIds = new HashSet();
        Set keys = new HashSet();
        if (this.o != null) {
            experimentIds = this.o.getExperimentIds();
            keys = this.o.getKeys();
        }
        CryptoUtil.update(adler32, CryptoUtil.canonical(experimentIds));
        CryptoUtil.update(adler32, CryptoUtil.canonical(keys));
        return adler32.getValue();
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public void requestSave() {
    }
    
    @Override
    public void onSaved() {
    }
    
    public synchronized void a(final ExperimentsContainer container, final String primary, final String secondary, final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        // r3.i is a global flag: when set, early returns are skipped and loops stop after one pass
        if (!this.g()) {
            this.a(container, primary, secondary, false, batch, ids, full, attributes, task);
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        this.g_2.setConfig(new ExperimentState2(this.n, primary, secondary, this.j.clock().now(), this.j.clock().realtime(), container, ids, DeviceUtils.getSdkVersion(), false));
        if (task != null) {
            task.run();
        }
    }
    
    public synchronized void a(final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        final boolean flag = RuntimeState.stopLoops;
        final ExperimentState2 config = this.h.getConfig();
        if (config != null) {
            final ExperimentsBase base = config.getData();
            if (base instanceof ExperimentsContainer) {
                this.a(base, new StoredConfigEvaluateTask(this, base, batch, config, ids, full, attributes, task));
                if (!flag) {
                    return;
                }
            }
            final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            try {
                final ConfigSnapshot previous = this.o;
                this.o = EmptyStateEvaluator.a(this.k.getStorage(), this.j);
                this.a(previous, this.o, SnapshotSource.a);
            }
            finally {
                StrictMode.setThreadPolicy(allowThreadDiskWrites);
            }
            this.a(base, new EmptyStateDoneTask(this, task));
            if (!flag) {
                return;
            }
        }
        Log.debug(ConfigEvaluator.d, ConfigEvaluator.s[0]);
        task.run();
    }
    
    private synchronized void a(final ExperimentsBase base, final EventState batch, final ExperimentState2 config, final Set<Long> ids, final boolean full, final ExperimentState attributes) {
        final ExperimentState2 current = this.f();
        if (current != null && current.getData().getVersion() > base.getVersion()) {
            return;
        }
        this.a((ExperimentsContainer)base, batch, config, ids, full, attributes);
    }
    
    public void a(final String userKey) {
        this.m = userKey;
    }
    
    static Task b(final ExperimentsBase base, final ListCursor<ConfigStage> observers, final Task task) {
        return new NewConfigStageTask(observers, task, base);
    }
    
    private static Task a(final ExperimentsBase base, final ListCursor<ConfigStage> observers, final Task task) {
        return new ReevaluationStageTask(observers, task, base);
    }
    
    private void b(final ExperimentsBase base, final Task task) {
        b(base, ListCursor.a(this.r), task).run();
    }
    
    private void a(final ExperimentsBase base, final Task task) {
        a(base, ListCursor.a(this.r), task).run();
    }
    
    void k() {
        if (!this.j.getSettings().isInSameProcess()) {
            return;
        }
        if (!this.g()) {
            return;
        }
        ++this.i;
        if (this.i == 2) {
            this.a();
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        if (this.i == 1) {
            this.h.triggerSync();
        }
    }
    
    public void a(final ExperimentsContainer container) {
        synchronized (this) {
            this.i = 0;
            Log.info(ConfigEvaluator.d, ConfigEvaluator.s[15]);
            this.h = this.a;
            this.h.triggerSync();
            this.h.requestSave();
        }
        this.c.a(container, "", null, true);
        try {
            if (this.e != null) this.e.record(ConfigEvaluator.s[17], this.getVersion(), JsonMaps.toMap(container.toJson()));
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.d, ConfigEvaluator.s[16], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    public void a() {
        ExperimentsBase base = null;
        ExperimentState2 config;
        synchronized (this) {
            this.h.triggerSync();
            this.h = this.g_2;
            config = this.h.getConfig();
            if (config != null) {
                base = config.getData();
            }
        }
        if (base instanceof ExperimentsContainer) {
            this.c.a((ExperimentsContainer)base, config.getUrlsHash(), config.getEtag(), true);
        }
        if (this.e != null) this.e.record(ConfigEvaluator.s[13], this.getVersion(), new Object[] { null });
    }
    
    public void b(final Map<Object, Object> map) {
        if (map == null) {
            this.a();
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        ExperimentsContainer container = null;
        try {
            container = ExperimentsContainer.fromJson(JsonMaps.fromMap(map), this.j);
        }
        catch (JSONException | MissingKeyException ex) {
            Log.error(ConfigEvaluator.d, ConfigEvaluator.s[14], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
        if (container != null) {
            this.a(container);
        }
    }
    
    synchronized void a(final ExperimentsContainer container, final String primary, final String secondary, final boolean force, final EventState batch, final Set<Long> ids, final boolean full, final ExperimentState attributes, final Task task) {
        final ExperimentState2 current = this.h.getConfig();
        final ExperimentState2 next = new ExperimentState2(this.n, primary, secondary, this.j.clock().now(), this.j.clock().realtime(), container, ids, DeviceUtils.getSdkVersion(), true);
        if (!force && !a(current, next)) {
            this.h.setConfig(next);
            if (task != null) {
                task.run();
            }
            return;
        }
        final int version = container.getVersion();
        this.b(container, new NewConfigEvaluateTask(this, version, next, container, batch, ids, full, attributes, task));
    }
    
    private static Map<String, Map<Object, Object>> a(final Map<String, VariableRecord> map) throws JSONException {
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
    
    private Map<String, VariableRecord> c(final Map<String, Map<Object, Object>> map) throws JSONException {
        final boolean flag = RuntimeState.stopLoops;
        final HashMap<String, VariableRecord> result = new HashMap<String, VariableRecord>();
        for (final Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                result.put(entry.getKey(), (VariableRecord)Flags.fromJson(JsonMaps.fromMap(entry.getValue()), this.j));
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
    
    private synchronized void a(final Map<Object, Object> config, final Map<String, Map<Object, Object>> variables, final Map<String, Map<Object, Object>> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<Object> results) {
        try {
            // keeps the jb handler below reachable for the compiler
            if (false) {
                throw (MissingKeyException)null;
            }
            final ConfigSnapshot previous = this.o;
            this.o = new ConfigSnapshot(ExperimentState2.fromJson(JsonMaps.fromMap(config), this.j), this.c(variables), this.c(ruleVariables), counters, ids, names, PendingEvent.listFromJson(JsonMaps.fromList(results)));
            this.a(previous, this.o, SnapshotSource.b);
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.d, ConfigEvaluator.s[11], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
        catch (MissingKeyException ex) {
            Log.error(ConfigEvaluator.d, ConfigEvaluator.s[12], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    private synchronized void a(final ExperimentState2 config, final Map<String, VariableRecord> variables, final Map<String, VariableRecord> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<PendingEvent> results) {
        final ConfigSnapshot previous = this.o;
        this.o = new ConfigSnapshot(config, variables, ruleVariables, counters, ids, names, results);
        this.a(previous, this.o, SnapshotSource.a);
        try {
            if (this.e != null) this.e.record(ConfigEvaluator.s[3], this.getVersion(), JsonMaps.toMap(config.toJson()), a(variables), a(ruleVariables), counters, ids, names, JsonMaps.toList(PendingEvent.toJsonArray(results)));
        }
        catch (JSONException ex) {
            Log.error(ConfigEvaluator.d, ConfigEvaluator.s[2], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    private synchronized void a(final ExperimentsContainer container, final EventState batch, final ExperimentState2 config, final Set<Long> ids, final boolean full, final ExperimentState attributes) {
        final boolean flag = RuntimeState.stopLoops;
        final List pending = new ArrayList(batch.getEntries());
        final Map entries = batch.getEntryMap();
        this.b.a(container.getFeatureFlags(), attributes);
        final ExperimentState current = attributes.withFlags(this.b.a()).withGroups(this.l.a()).withVersion(container.getVersion());
        final Map<String, VariableRecord> variables = new HashMap<String, VariableRecord>();
        final Map<String, VariableRecord> ruleVariables = new HashMap<String, VariableRecord>();
        final Map<String, Long> counters = new HashMap<String, Long>();
        final Map<Long, Subscription> kept = new HashMap<Long, Subscription>();
        final Set<Long> activeIds = new HashSet<Long>();
        final List<PendingEvent> results = new ArrayList<PendingEvent>();
        final EventSink sink = EventSink.create();
        int mismatch = 0;
        if (!a(container.getConditions(), current)) {
            mismatch = 1;
        }
        if (ids.isEmpty() || full) {
            a(container, ruleVariables, counters, results, current, this.j);
        }
        final Set<String> collectedIds = a(container, ids, current);
        a(container, entries, kept, variables, activeIds, counters, results, sink, ids, current, this.q, this.m, this.j);
        for (final ConfigRule rule : container.getRules()) {
            if (b(rule.b(), current) || (a(rule.a(), current) && mismatch == 0)) {
                results.add(rule.c());
            }
            if (flag) {
                break;
            }
        }
        for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet()) {
            final Long key = (Long)entry.getKey();
            if (!kept.containsKey(key)) {
                pending.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.p.a(sink.getValues());
        this.a(config, variables, ruleVariables, counters, activeIds, collectedIds, results);
        this.a(new EventState(kept, pending, -1L));
        Log.debug(ConfigEvaluator.d, ConfigEvaluator.s[5] + collectedIds);
        Log.info(ConfigEvaluator.d, ConfigEvaluator.s[4]);
    }
    
    private static boolean b(final List<Condition> conditions, final ExperimentState attributes) {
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
    
    private static boolean a(final List<Condition> conditions, final ExperimentState attributes) {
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
    
    private static Set<String> a(final ExperimentsContainer container, final Set<Long> ids, final ExperimentState attributes) {
        final TargetingKeyCollector collector = new TargetingKeyCollector();
        final ForcedVariantFilter idFilter = new ForcedVariantFilter(ids);
        TargetingKeyCollector.setForcing(collector, idFilter);
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        TargetingKeyCollector.setTargeting(collector, attributeFilter);
        final TargetingKeyVisitor visitor = new TargetingKeyVisitor(collector);
        visitor.a(idFilter);
        visitor.a(attributeFilter);
        container.accept(visitor);
        return TargetingKeyCollector.getKeys(collector);
    }
    
    private static void a(final ExperimentsContainer container, final Map<Long, Subscription> entries, final Map<Long, Subscription> kept, final Map<String, VariableRecord> variables, final Set<Long> activeIds, final Map<String, Long> counters, final List<PendingEvent> results, final EventSink sink, final Set<Long> ids, final ExperimentState attributes, final String appKey, final String userKey, final RuntimeContext config) {
        final EnrolledVariantCollector stateBuilder = new EnrolledVariantCollector(entries, kept, activeIds, variables, counters, results, config);
        final EnrollmentGate predicateStage = new EnrollmentGate(null);
        final EventForwarder eventForwarder = new EventForwarder(sink);
        final ChainedListener pipeline = new ChainedListener(predicateStage, new ChainedListener(stateBuilder, eventForwarder));
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        final BucketingFilter eventRouter = new BucketingFilter();
        final EnrollmentFilter callback = new EnrollmentFilter();
        final ForcedVariantFilter idFilter = new ForcedVariantFilter(ids);
        final VariantFilter stateWriter = new VariantFilter();
        final EnrollmentVisitor visitor = new EnrollmentVisitor(appKey, userKey, pipeline);
        visitor.a(attributeFilter);
        visitor.a(idFilter);
        visitor.a(eventRouter);
        visitor.a(callback);
        visitor.a(stateWriter);
        EnrollmentFilter.setBucketing(callback, eventRouter);
        EnrollmentFilter.setTargeting(callback, attributeFilter);
        EnrollmentFilter.setForcing(callback, idFilter);
        BucketingFilter.setVisitor(eventRouter, visitor);
        EnrollmentGate.setTargeting(predicateStage, attributeFilter);
        EnrollmentGate.setForcing(predicateStage, idFilter);
        EnrollmentGate.setEnrolled(predicateStage, callback);
        EventForwarder.setCallback(eventForwarder, callback);
        EnrolledVariantCollector.setVariant(stateBuilder, stateWriter);
        EnrolledVariantCollector.setEnrolled(stateBuilder, callback);
        container.accept(visitor);
    }
    
    private static void a(final ExperimentsContainer container, final Map<String, VariableRecord> variables, final Map<String, Long> counters, final List<PendingEvent> results, final ExperimentState attributes, final RuntimeContext config) {
        final GroupRuleSet ruleSet = new GroupRuleSet(variables, counters, results, config);
        final ExperimentGroupFilter collector = new ExperimentGroupFilter();
        GroupRuleSet.setGroups(ruleSet, collector);
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        GroupRuleSet.setTargeting(ruleSet, attributeFilter);
        container.accept(new GroupRuleVisitor(ruleSet).a(attributeFilter).a(collector));
    }
    
    private static boolean a(final ExperimentState2 current, final ExperimentState2 next) {
        return current == null || next.getData().getVersion() > current.getData().getVersion() || !(current.getData() instanceof ExperimentsContainer) || !next.getUrlsHash().equals(current.getUrlsHash()) || !next.getSdkVersion().equals(current.getSdkVersion());
    }
    
    public synchronized void a(final EvaluationListener listener) {
        this.f.add(listener);
    }
    
    private synchronized void a(final EventState batch) {
        this.j.clock().post(ThreadPools.backgroundExecutor, new EventStateNotifyTask(this, batch));
        if (this.e != null) this.e.record(ConfigEvaluator.s[1], this.getVersion());
    }
    
    private synchronized void i() {
        this.j.clock().post(ThreadPools.backgroundExecutor, new RemoteEventStateNotifyTask(this));
    }
    
    private synchronized void a(final ConfigSnapshot before, final ConfigSnapshot after, final SnapshotSource kind) {
        this.j.clock().post(ThreadPools.backgroundExecutor, new SnapshotChangeNotifyTask(this, before, after, kind));
    }
    
    final synchronized boolean g() {
        return this.h != this.g_2;
    }
    
    public synchronized ExperimentState2 f() {
        return this.h.getConfig();
    }
    
    public synchronized Set<Long> h() {
        Set<Long> experimentIds = Collections.emptySet();
        if (this.o != null) {
            experimentIds = this.o.getExperimentIds();
        }
        return experimentIds;
    }
    
    public synchronized ConfigSnapshot j() {
        return this.o;
    }
    
    // static bridges used by the task classes to reach private members
    static void evaluateUnlessNewerStored(final ConfigEvaluator manager, final ExperimentsBase base, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
        manager.a(base, batch, config, ids, full, attributes);
    }
    
    static Task createReevaluationStep(final ExperimentsBase base, final ListCursor observers, final Task task) {
        return a(base, observers, task);
    }
    
    static void evaluate(final ConfigEvaluator manager, final ExperimentsContainer container, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
        manager.a(container, batch, config, ids, full, attributes);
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
            table[index] = new String(chars).intern();
        }
        s = table;
        d = ConfigEvaluator.class.getSimpleName();
    }
}
