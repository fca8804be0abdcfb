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

public class p0 implements LifecycleHook
{
    static final String d;
    ConfigManager h;
    private final DataStore c;
    private final vj p;
    private final ConfigManager g_2;
    private final String q;
    private final String n;
    private String m;
    private final List<a9> r;
    private ConfigSnapshot o;
    private TaskQueue k;
    private final ConfigManager a;
    private final RuntimeContext j;
    private int i;
    private Experiment e;
    private final hx b;
    private uu l;
    List<h1> f;
    private static final String[] s;
    
    public p0(final ConfigManager active, final TaskQueue store, final TaskQueue stagedStore, final List<a9> observers, final DataStore reporter, final vj tracker, final hx idProvider, final String appKey, final String userKey, final String sessionId, final RuntimeContext config, final uu sampler) {
        this.i = 0;
        this.f = new CopyOnWriteArrayList<h1>();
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
        Log.info(p0.d, p0.s[6]);
        this.a = new ConfigManager(stagedStore, config, true);
        if (this.a.getConfig() != null) {
            this.h = this.a;
            this.a.triggerSync();
        }
        try {
            this.e = new ExperimentBuilder(this).addMethod(p0.s[10], p0.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addMethod(p0.s[8], p0.class.getDeclaredMethod("", new Class[0])).addMethod(p0.s[7], p0.class.getDeclaredMethod("", Map.class)).build(config.getSettings());
        }
        catch (NoSuchMethodException ex) {
            Log.warn(p0.d, p0.s[9], ex);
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
                this.a(base, new fw(this, base, batch, config, ids, full, attributes, task));
                if (!flag) {
                    return;
                }
            }
            final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            try {
                final ConfigSnapshot previous = this.o;
                this.o = mw.a(this.k.getStorage(), this.j);
                this.a(previous, this.o, s7.a);
            }
            finally {
                StrictMode.setThreadPolicy(allowThreadDiskWrites);
            }
            this.a(base, new ff(this, task));
            if (!flag) {
                return;
            }
        }
        Log.debug(p0.d, p0.s[0]);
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
    
    static Task b(final ExperimentsBase base, final hd<a9> observers, final Task task) {
        return new fm(observers, task, base);
    }
    
    private static Task a(final ExperimentsBase base, final hd<a9> observers, final Task task) {
        return new fu(observers, task, base);
    }
    
    private void b(final ExperimentsBase base, final Task task) {
        b(base, hd.a(this.r), task).run();
    }
    
    private void a(final ExperimentsBase base, final Task task) {
        a(base, hd.a(this.r), task).run();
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
            Log.info(p0.d, p0.s[15]);
            this.h = this.a;
            this.h.triggerSync();
            this.h.requestSave();
        }
        this.c.a(container, "", null, true);
        try {
            if (this.e != null) this.e.record(p0.s[17], this.getVersion(), JsonMaps.toMap(container.toJson()));
        }
        catch (JSONException ex) {
            Log.error(p0.d, p0.s[16], ex);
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
        if (this.e != null) this.e.record(p0.s[13], this.getVersion(), new Object[] { null });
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
            Log.error(p0.d, p0.s[14], ex);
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
        this.b(container, new fo(this, version, next, container, batch, ids, full, attributes, task));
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
            this.a(previous, this.o, s7.b);
        }
        catch (JSONException ex) {
            Log.error(p0.d, p0.s[11], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
        catch (MissingKeyException ex) {
            Log.error(p0.d, p0.s[12], ex);
            this.j.getReporter().recordError(Status.FAILED, ex);
        }
    }
    
    private synchronized void a(final ExperimentState2 config, final Map<String, VariableRecord> variables, final Map<String, VariableRecord> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<PendingEvent> results) {
        final ConfigSnapshot previous = this.o;
        this.o = new ConfigSnapshot(config, variables, ruleVariables, counters, ids, names, results);
        this.a(previous, this.o, s7.a);
        try {
            if (this.e != null) this.e.record(p0.s[3], this.getVersion(), JsonMaps.toMap(config.toJson()), a(variables), a(ruleVariables), counters, ids, names, JsonMaps.toList(PendingEvent.toJsonArray(results)));
        }
        catch (JSONException ex) {
            Log.error(p0.d, p0.s[2], ex);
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
        for (final ht rule : container.getRules()) {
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
        Log.debug(p0.d, p0.s[5] + collectedIds);
        Log.info(p0.d, p0.s[4]);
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
        final ld collector = new ld();
        final hn idFilter = new hn(ids);
        ld._access$602(collector, idFilter);
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        ld._access$702(collector, attributeFilter);
        final r6 visitor = new r6(collector);
        visitor.a(idFilter);
        visitor.a(attributeFilter);
        container.accept(visitor);
        return ld._access$800(collector);
    }
    
    private static void a(final ExperimentsContainer container, final Map<Long, Subscription> entries, final Map<Long, Subscription> kept, final Map<String, VariableRecord> variables, final Set<Long> activeIds, final Map<String, Long> counters, final List<PendingEvent> results, final EventSink sink, final Set<Long> ids, final ExperimentState attributes, final String appKey, final String userKey, final RuntimeContext config) {
        final lk stateBuilder = new lk(entries, kept, activeIds, variables, counters, results, config);
        final m_ predicateStage = new m_(null);
        final EventForwarder eventForwarder = new EventForwarder(sink);
        final re pipeline = new re(predicateStage, new re(stateBuilder, eventForwarder));
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        final h3 eventRouter = new h3();
        final h_ callback = new h_();
        final hn idFilter = new hn(ids);
        final h9 stateWriter = new h9();
        final ri visitor = new ri(appKey, userKey, pipeline);
        visitor.a(attributeFilter);
        visitor.a(idFilter);
        visitor.a(eventRouter);
        visitor.a(callback);
        visitor.a(stateWriter);
        h_._access$1102(callback, eventRouter);
        h_._access$1202(callback, attributeFilter);
        h_._access$1302(callback, idFilter);
        h3._access$1402(eventRouter, visitor);
        m_._access$1502(predicateStage, attributeFilter);
        m_._access$1602(predicateStage, idFilter);
        m_._access$1702(predicateStage, callback);
        EventForwarder._access$1802(eventForwarder, callback);
        lk._access$1902(stateBuilder, stateWriter);
        lk._access$2002(stateBuilder, callback);
        container.accept(visitor);
    }
    
    private static void a(final ExperimentsContainer container, final Map<String, VariableRecord> variables, final Map<String, Long> counters, final List<PendingEvent> results, final ExperimentState attributes, final RuntimeContext config) {
        final mn ruleSet = new mn(variables, counters, results, config);
        final hz collector = new hz();
        mn._access$2102(ruleSet, collector);
        final ViewStateTracker attributeFilter = new ViewStateTracker(attributes);
        mn._access$2202(ruleSet, attributeFilter);
        container.accept(new r7(ruleSet).a(attributeFilter).a(collector));
    }
    
    private static boolean a(final ExperimentState2 current, final ExperimentState2 next) {
        return current == null || next.getData().getVersion() > current.getData().getVersion() || !(current.getData() instanceof ExperimentsContainer) || !next.getUrlsHash().equals(current.getUrlsHash()) || !next.getSdkVersion().equals(current.getSdkVersion());
    }
    
    public synchronized void a(final h1 listener) {
        this.f.add(listener);
    }
    
    private synchronized void a(final EventState batch) {
        this.j.clock().post(ThreadPools.backgroundExecutor, new fq(this, batch));
        if (this.e != null) this.e.record(p0.s[1], this.getVersion());
    }
    
    private synchronized void i() {
        this.j.clock().post(ThreadPools.backgroundExecutor, new fa(this));
    }
    
    private synchronized void a(final ConfigSnapshot before, final ConfigSnapshot after, final s7 kind) {
        this.j.clock().post(ThreadPools.backgroundExecutor, new fc(this, before, after, kind));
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
    static void access$100(final p0 manager, final ExperimentsBase base, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
        manager.a(base, batch, config, ids, full, attributes);
    }
    
    static Task access$300(final ExperimentsBase base, final hd observers, final Task task) {
        return a(base, observers, task);
    }
    
    static void access$500(final p0 manager, final ExperimentsContainer container, final EventState batch, final ExperimentState2 config, final Set ids, final boolean full, final ExperimentState attributes) {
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
        d = p0.class.getSimpleName();
    }
}
