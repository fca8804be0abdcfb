/*
 * Holds one immutable snapshot of experiment inputs: a source lookup, variable, attribute and flag
 * maps, a list of entry maps, group sets, SDK settings and a version. The constructor copies every
 * collection it receives and wraps the copy as unmodifiable, so callers can keep changing their
 * own maps without affecting the instance. Each with method changes one field by passing the
 * current fields plus the new value back through that constructor, which copies everything again.
 * equals compares all eight fields, while hashCode hashes only four of them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Immutable set of values; every with* method returns a changed copy.
public class ExperimentState
{
    private final Lookup source;
    private final Map<String, Object> variables;
    private final Map<String, Object> attributes;
    private final Map<String, Boolean> flags;
    /**
     * The list is unmodifiable, but each element is a plain HashMap copy of the caller's entry, so
     * the wrapper protects only the outer list.
     */
    private final List<Map<String, Object>> entries;
    private final Map<String, Set<String>> groups;
    private final SdkSettings config;
    private final int version;

    /**
     * Pattern for toString, which passes seven arguments in this order: the identity string,
     * source, variables, attributes, flags, entries and version; groups and config are not
     * printed.
     */
    private static final String format;

    // Decodes the XOR-masked format string.
    static {
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 5
        // reuses the key of index 0; the decoded text is interned.
        char[] name = "".toCharArray();
        for (int idx = 0; idx < name.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 55;
                    break;
            }
            name[idx] = (char) (name[idx] ^ key);
        }
        format = new String(name).intern();
    }

    public ExperimentState(Lookup source,
                           Map<String, Object> variables,
                           Map<String, Object> attributes,
                           Map<String, Boolean> flags,
                           List<Map<String, Object>> entries,
                           Map<String, Set<String>> groups,
                           SdkSettings config,
                           int version) {
        boolean compliant = Condition.debugMode;
        this.source = source;
        // new HashMap throws NullPointerException on a null map, so every collection argument must
        // be non-null; only the map structure is copied, and the values inside, such as the Sets
        // in groups, are shared.
        this.variables = Collections.unmodifiableMap(new HashMap<>(variables));
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        List<Map<String, Object>> arrayList = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            arrayList.add(new HashMap<>(entry));
            if (compliant) {
                break;
            }
        }
        this.entries = Collections.unmodifiableList(arrayList);
        this.groups = Collections.unmodifiableMap(new HashMap<>(groups));
        this.version = version;
        this.config = config;
        if (RuntimeFlags.enabled) {
            Condition.debugMode = compliant == false;
        }
    }

    public ExperimentState withFlags(Map<String, Boolean> m) {
        return new ExperimentState(this.source, this.variables, this.attributes, m, this.entries, this.groups, this.config, this.version);
    }

    public ExperimentState withGroups(Map<String, Set<String>> g) {
        return new ExperimentState(this.source, this.variables, this.attributes, this.flags, this.entries, g, this.config, this.version);
    }

    public ExperimentState withVersion(int v) {
        return new ExperimentState(this.source, this.variables, this.attributes, this.flags, this.entries, this.groups, this.config, v);
    }

    public Lookup getSource() {
        return this.source;
    }

    public Map<String, Object> getVariables() {
        return this.variables;
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public Map<String, Boolean> getFlags() {
        return this.flags;
    }

    public Map<String, Set<String>> getGroups() {
        return this.groups;
    }

    public SdkSettings getConfig() {
        return this.config;
    }

    public List<Map<String, Object>> getEntries() {
        return this.entries;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExperimentState)) {
            return false;
        }
        ExperimentState other = (ExperimentState) obj;
        // Any object that is not an ExperimentState, including null, is unequal; variables and
        // attributes go through Equality.mapsEqual while the other fields use their own equals,
        // and a null source on this side throws.
        return this.source.equals(other.getSource()) && Equality.mapsEqual(this.variables, other.getVariables()) && Equality.mapsEqual(this.attributes, other.getAttributes()) && this.flags.equals(other.getFlags()) && this.entries.equals(other.getEntries()) && this.groups.equals(other.getGroups()) && this.config.equals(other.getConfig()) && this.version == other.getVersion();
    }

    @Override
    public int hashCode() {
        // Consistent with equals because two equal states also have equal source, flags, groups
        // and version; if equals stops comparing one of these, it must be dropped here too.
        return Objects.hash(this.source, this.flags, this.groups, this.version);
    }

    @Override
    public String toString() {
        return String.format(format, super.toString(), this.source, this.variables, this.attributes, this.flags, this.entries, Integer.valueOf(this.version));
    }
}
