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

public class p0 implements h0
{
    static final String d;
    e h;
    private final ub c;
    private final vj p;
    private final e g_2;
    private final String q;
    private final String n;
    private String m;
    private final List<a9> r;
    private qr o;
    private sz k;
    private final e a;
    private final s8 j;
    private int i;
    private lf e;
    private final hx b;
    private uu l;
    List<h1> f;
    private static final String[] s;
    
    public p0(final e active, final sz store, final sz stagedStore, final List<a9> observers, final ub reporter, final vj tracker, final hx idProvider, final String appKey, final String userKey, final String sessionId, final s8 config, final uu sampler) {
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
        bc.o(p0.d, p0.s[6]);
        this.a = new e(stagedStore, config, true);
        if (this.a.g() != null) {
            this.h = this.a;
            this.a.a();
        }
        try {
            this.e = new hy(this).a(p0.s[10], p0.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).a(p0.s[8], p0.class.getDeclaredMethod("", new Class[0])).a(p0.s[7], p0.class.getDeclaredMethod("", Map.class)).a(config.e());
        }
        catch (NoSuchMethodException ex) {
            bc.h(p0.d, p0.s[9], ex);
        }
        this.a(userKey);
    }
    
    @Override
    public synchronized long c() {
        final Adler32 adler32 = new Adler32();
        Set experimentIds = new HashSet();
        Set keys = new HashSet();
        if (this.o != null) {
            experimentIds = this.o.b();
            keys = this.o.d();
        }
        ov.a(adler32, ov.b(experimentIds));
        ov.a(adler32, ov.b(keys));
        return adler32.getValue();
    }
    
    @Override
    public void e() {
    }
    
    @Override
    public void d() {
    }
    
    @Override
    public void b() {
    }
    
    public synchronized void a(final k1 container, final String primary, final String secondary, final in batch, final Set<Long> ids, final boolean full, final p8 attributes, final b0 task) {
        // r3.i is a global flag: when set, early returns are skipped and loops stop after one pass
        if (!this.g()) {
            this.a(container, primary, secondary, false, batch, ids, full, attributes, task);
            if (!r3.i) {
                return;
            }
        }
        this.g_2.a(new s6(this.n, primary, secondary, this.j.a().b(), this.j.a().a(), container, ids, aj.a(), false));
        if (task != null) {
            task.run();
        }
    }
    
    public synchronized void a(final in batch, final Set<Long> ids, final boolean full, final p8 attributes, final b0 task) {
        final boolean flag = r3.i;
        final s6 config = this.h.g();
        if (config != null) {
            final kv base = config.i();
            if (base instanceof k1) {
                this.a(base, new fw(this, base, batch, config, ids, full, attributes, task));
                if (!flag) {
                    return;
                }
            }
            final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            try {
                final qr previous = this.o;
                this.o = mw.a(this.k.a(), this.j);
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
        bc.p(p0.d, p0.s[0]);
        task.run();
    }
    
    private synchronized void a(final kv base, final in batch, final s6 config, final Set<Long> ids, final boolean full, final p8 attributes) {
        final s6 current = this.f();
        if (current != null && current.i().f() > base.f()) {
            return;
        }
        this.a((k1)base, batch, config, ids, full, attributes);
    }
    
    public void a(final String userKey) {
        this.m = userKey;
    }
    
    static b0 b(final kv base, final hd<a9> observers, final b0 task) {
        return new fm(observers, task, base);
    }
    
    private static b0 a(final kv base, final hd<a9> observers, final b0 task) {
        return new fu(observers, task, base);
    }
    
    private void b(final kv base, final b0 task) {
        b(base, hd.a(this.r), task).run();
    }
    
    private void a(final kv base, final b0 task) {
        a(base, hd.a(this.r), task).run();
    }
    
    void k() {
        if (!this.j.e().d()) {
            return;
        }
        if (!this.g()) {
            return;
        }
        ++this.i;
        if (this.i == 2) {
            this.a();
            if (!r3.i) {
                return;
            }
        }
        if (this.i == 1) {
            this.h.a();
        }
    }
    
    public void a(final k1 container) {
        synchronized (this) {
            this.i = 0;
            bc.o(p0.d, p0.s[15]);
            this.h = this.a;
            this.h.a();
            this.h.f();
        }
        this.c.a(container, "", null, true);
        try {
            this.e.b(p0.s[17], this.c(), wq.b(container.e()));
        }
        catch (JSONException ex) {
            bc.b(p0.d, p0.s[16], ex);
            this.j.f().a(g.c, ex);
        }
    }
    
    public void a() {
        kv base = null;
        s6 config;
        synchronized (this) {
            this.h.a();
            this.h = this.g_2;
            config = this.h.g();
            if (config != null) {
                base = config.i();
            }
        }
        if (base instanceof k1) {
            this.c.a((k1)base, config.c(), config.b(), true);
        }
        this.e.b(p0.s[13], this.c(), new Object[] { null });
    }
    
    public void b(final Map<Object, Object> map) {
        if (map == null) {
            this.a();
            if (!r3.i) {
                return;
            }
        }
        k1 container = null;
        try {
            container = k1.b(wq.a(map), this.j);
        }
        catch (JSONException ex) {
            bc.b(p0.d, p0.s[14], ex);
            this.j.f().a(g.c, ex);
        }
        if (container != null) {
            this.a(container);
        }
    }
    
    synchronized void a(final k1 container, final String primary, final String secondary, final boolean force, final in batch, final Set<Long> ids, final boolean full, final p8 attributes, final b0 task) {
        final s6 current = this.h.g();
        final s6 next = new s6(this.n, primary, secondary, this.j.a().b(), this.j.a().a(), container, ids, aj.a(), true);
        if (!force && !a(current, next)) {
            this.h.a(next);
            if (task != null) {
                task.run();
            }
            return;
        }
        final int version = container.f();
        this.b(container, new fo(this, version, next, container, batch, ids, full, attributes, task));
    }
    
    private static Map<String, Map<Object, Object>> a(final Map<String, ma> map) {
        final boolean flag = r3.i;
        final Map result = new HashMap();
        for (final Map.Entry<String, ma> entry : map.entrySet()) {
            result.put(entry.getKey(), wq.b(entry.getValue().e()));
            if (flag) {
                break;
            }
        }
        return (Map<String, Map<Object, Object>>)result;
    }
    
    private Map<String, ma> c(final Map<String, Map<Object, Object>> map) throws JSONException {
        final boolean flag = r3.i;
        final HashMap<String, ma> result = new HashMap<String, ma>();
        for (final Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                result.put(entry.getKey(), (ma)mg.a(wq.a(entry.getValue()), this.j));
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
                throw (jb)null;
            }
            final qr previous = this.o;
            this.o = new qr(s6.a(wq.a(config), this.j), this.c(variables), this.c(ruleVariables), counters, ids, names, wf.a(wq.a(results)));
            this.a(previous, this.o, s7.b);
        }
        catch (JSONException ex) {
            bc.b(p0.d, p0.s[11], ex);
            this.j.f().a(g.c, ex);
        }
        catch (jb ex) {
            bc.b(p0.d, p0.s[12], ex);
            this.j.f().a(g.c, ex);
        }
    }
    
    private synchronized void a(final s6 config, final Map<String, ma> variables, final Map<String, ma> ruleVariables, final Map<String, Long> counters, final Set<Long> ids, final Set<String> names, final List<wf> results) {
        final qr previous = this.o;
        this.o = new qr(config, variables, ruleVariables, counters, ids, names, results);
        this.a(previous, this.o, s7.a);
        try {
            this.e.b(p0.s[3], this.c(), wq.b(config.g()), a(variables), a(ruleVariables), counters, ids, names, wq.a(wf.a(results)));
        }
        catch (JSONException ex) {
            bc.b(p0.d, p0.s[2], ex);
            this.j.f().a(g.c, ex);
        }
    }
    
    private synchronized void a(final k1 container, final in batch, final s6 config, final Set<Long> ids, final boolean full, final p8 attributes) {
        final boolean flag = r3.i;
        final List pending = new ArrayList(batch.c());
        final Map entries = batch.f();
        this.b.a(container.j(), attributes);
        final p8 current = attributes.a(this.b.a()).b(this.l.a()).a(container.f());
        final Map<String, ma> variables = new HashMap<String, ma>();
        final Map<String, ma> ruleVariables = new HashMap<String, ma>();
        final Map<String, Long> counters = new HashMap<String, Long>();
        final Map<Long, w3> kept = new HashMap<Long, w3>();
        final Set<Long> activeIds = new HashSet<Long>();
        final List<wf> results = new ArrayList<wf>();
        final jy sink = jy.b();
        int mismatch = 0;
        if (!a(container.a(), current)) {
            mismatch = 1;
        }
        if (ids.isEmpty() || full) {
            a(container, ruleVariables, counters, results, current, this.j);
        }
        final Set<String> collectedIds = a(container, ids, current);
        a(container, entries, kept, variables, activeIds, counters, results, sink, ids, current, this.q, this.m, this.j);
        for (final ht rule : container.h()) {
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
        this.p.a(sink.a());
        this.a(config, variables, ruleVariables, counters, activeIds, collectedIds, results);
        this.a(new in(kept, pending, -1L));
        bc.m(p0.d, p0.s[5] + collectedIds);
        bc.r(p0.d, p0.s[4]);
    }
    
    private static boolean b(final List<kc> conditions, final p8 attributes) {
        final boolean flag = r3.i;
        for (final kc condition : conditions) {
            final Boolean result = condition.c(attributes);
            if (result != null && result) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }
    
    private static boolean a(final List<kc> conditions, final p8 attributes) {
        final boolean flag = r3.i;
        if (conditions == null) {
            return true;
        }
        for (final kc condition : conditions) {
            final Boolean result = condition.c(attributes);
            if (result == null || !result) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }
    
    private static Set<String> a(final k1 container, final Set<Long> ids, final p8 attributes) {
        final ld collector = new ld();
        final hn idFilter = new hn(ids);
        ld._access$602(collector, idFilter);
        final gd attributeFilter = new gd(attributes);
        ld._access$702(collector, attributeFilter);
        final r6 visitor = new r6(collector);
        visitor.a(idFilter);
        visitor.a(attributeFilter);
        container.a(visitor);
        return ld._access$800(collector);
    }
    
    private static void a(final k1 container, final Map<Long, w3> entries, final Map<Long, w3> kept, final Map<String, ma> variables, final Set<Long> activeIds, final Map<String, Long> counters, final List<wf> results, final jy sink, final Set<Long> ids, final p8 attributes, final String appKey, final String userKey, final s8 config) {
        final lk stateBuilder = new lk(entries, kept, activeIds, variables, counters, results, config);
        final m_ predicateStage = new m_(null);
        final m9 eventForwarder = new m9(sink);
        final re pipeline = new re(predicateStage, new re(stateBuilder, eventForwarder));
        final gd attributeFilter = new gd(attributes);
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
        m9._access$1802(eventForwarder, callback);
        lk._access$1902(stateBuilder, stateWriter);
        lk._access$2002(stateBuilder, callback);
        container.a(visitor);
    }
    
    private static void a(final k1 container, final Map<String, ma> variables, final Map<String, Long> counters, final List<wf> results, final p8 attributes, final s8 config) {
        final mn ruleSet = new mn(variables, counters, results, config);
        final hz collector = new hz();
        mn._access$2102(ruleSet, collector);
        final gd attributeFilter = new gd(attributes);
        mn._access$2202(ruleSet, attributeFilter);
        container.a(new r7(ruleSet).a(attributeFilter).a(collector));
    }
    
    private static boolean a(final s6 current, final s6 next) {
        return current == null || next.i().f() > current.i().f() || !(current.i() instanceof k1) || !next.c().equals(current.c()) || !next.d().equals(current.d());
    }
    
    public synchronized void a(final h1 listener) {
        this.f.add(listener);
    }
    
    private synchronized void a(final in batch) {
        this.j.a().a(au.b, new fq(this, batch));
        this.e.b(p0.s[1], this.c());
    }
    
    private synchronized void i() {
        this.j.a().a(au.b, new fa(this));
    }
    
    private synchronized void a(final qr before, final qr after, final s7 kind) {
        this.j.a().a(au.b, new fc(this, before, after, kind));
    }
    
    final synchronized boolean g() {
        return this.h != this.g_2;
    }
    
    public synchronized s6 f() {
        return this.h.g();
    }
    
    public synchronized Set<Long> h() {
        Set<Long> experimentIds = Collections.emptySet();
        if (this.o != null) {
            experimentIds = this.o.b();
        }
        return experimentIds;
    }
    
    public synchronized qr j() {
        return this.o;
    }
    
    // static bridges used by the task classes to reach private members
    static void access$100(final p0 manager, final kv base, final in batch, final s6 config, final Set ids, final boolean full, final p8 attributes) {
        manager.a(base, batch, config, ids, full, attributes);
    }
    
    static b0 access$300(final kv base, final hd observers, final b0 task) {
        return a(base, observers, task);
    }
    
    static void access$500(final p0 manager, final k1 container, final in batch, final s6 config, final Set ids, final boolean full, final p8 attributes) {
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
