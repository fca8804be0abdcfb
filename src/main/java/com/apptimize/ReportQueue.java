/*
 * Collects attribute maps keyed by Status and delivers them to a DataStore sink. Until attachSink
 * supplies a sink, records are only buffered; attaching replays the buffer once, and later records
 * are forwarded as they arrive. The error, text and report helpers wrap their input in map objects
 * recorded under fixed statuses, and the describe and label methods work with LabelState objects.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Keeps the first set of attributes reported for each status and forwards them to the attached sink.
public class ReportQueue
{
    private Map<Status, Map<String, Object>> pending;

    private DataStore sink;

    private static final String[] labels;

    // Decodes the XOR-masked string table.
    static {
        String[] display = new String[2];
        String[] encoded = { "", "" };
        for (int dataIndex = 0; dataIndex < encoded.length; dataIndex++) {
            char[] characters = encoded[dataIndex].toCharArray();
            for (int index = 0; index < characters.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 53;
                        break;
                    default:
                        key = 71;
                        break;
                }
                characters[index] = (char) (characters[index] ^ key);
            }
            display[dataIndex] = new String(characters).intern();
        }
        labels = display;
    }

    public ReportQueue() {
        this.pending = new HashMap<>();
    }

    /**
     * Only the first sink is kept; later calls return at once. The buffer is copied under the lock
     * and replayed after releasing it, so updateAttributes runs without holding this queue's
     * monitor.
     */
    public void attachSink(DataStore store) {
        boolean traced2 = Log.enabled;
        final Map<Status, Map<String, Object>> pending;
        synchronized (this) {
            if (this.sink != null) {
                return;
            }
            this.sink = store;
            pending = new HashMap<>(this.pending);
            if (traced2) {
                return;
            }
        }
        for (Map.Entry<Status, Map<String, Object>> entry : pending.entrySet()) {
            store.updateAttributes(entry.getKey().getName(), entry.getValue());
            if (traced2) {
                break;
            }
        }
    }

    public void recordEmpty(Status status) {
        record(status, new HashMap<String, Object>());
    }

    public void recordError(Status status, Exception exception) {
        record(status, new ErrorState(this, exception));
    }

    /**
     * The map is copied before locking so later edits by the caller reach neither the buffer nor
     * the sink. A status already present is ignored entirely, so it is neither replaced nor
     * forwarded again.
     */
    public void record(Status status, Map<String, Object> attributes) {
        Map<String, Object> properties = new HashMap<>(attributes);
        synchronized (this) {
            if (this.pending.containsKey(status)) {
                return;
            }
            this.pending.put(status, properties);
            if (Log.enabled) {
                return;
            }
        }
        // Before any sink is attached the record stays only in the buffer, to be replayed by
        // attachSink.
        if (this.sink != null) {
            this.sink.updateAttributes(status.getName(), properties);
        }
    }

    public void recordText(String message) {
        record(Status.RESET, new TextState(this, message));
    }

    public void warn(String tag, String message, String details) {
        reportDetailed(tag, true, message, details);
    }

    public void report(String tag, String message, String details) {
        reportDetailed(tag, false, message, details);
    }

    /**
     * Every report is recorded under Status.REPORT, so once one has been stored, later reports
     * reach only the log. Example: report("a", ...) then warn("b", ...) stores the first; the
     * second still logs its message, but record drops it.
     */
    public void reportDetailed(String tag, boolean warning, String message, String details) {
        String encKey;
        if (warning) {
            Log.info(tag, labels[1] + message);
        }
        if (Config.verbose) {
            Log.info(tag, labels[0] + details);
        }
        // Empty details skip encryption and store an empty key.
        if ("".equals(details)) {
            encKey = "";
        } else {
            encKey = CryptoUtil.encryptWithKey(details);
        }
        record(Status.REPORT, new ReportEntry(this, message, encKey));
    }

    public String describe(RuntimeContext context) {
        new LabelState(this, null).initialize(null, "");
        return ReflectUtil.describe(context, LabelState.class);
    }

    public static String describeClass() {
        return ReflectUtil.describe(LabelState.class);
    }

    /**
     * Returns the label field for LabelState instances and null for anything else, including null.
     */
    public String labelOf(Object obj) {
        if (obj instanceof LabelState) {
            return ((LabelState) obj).label;
        }
        return null;
    }

    public Object createContext() {
        return new LabelState(this, null);
    }
}
