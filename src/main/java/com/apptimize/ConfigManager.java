/*
 * Keeps the current experiment state in memory, saves it through a settings store and shares it
 * through a synced object. The constructor registers a loader and a saver with the store and
 * builds the synced object around a method found by reflection that takes a Map. It then loads
 * through start(). setConfig stores new state, asks for a save and records the state with its
 * checksum on the synced object. After each save, onSaved copies the same checksum to the synced
 * object, so getVersion is the one value tying saves and syncs together.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;

public class ConfigManager
    implements LifecycleHook
{

    /**
     * The flag picks one of two name prefixes for the synced object and is kept in enabled.
     * start() runs last, so loading begins only after the store, both handlers and the synced
     * object exist.
     */
    public ConfigManager(TaskQueue taskqueue, RuntimeContext runtimecontext, boolean flag)
    {
        scheduler = new SettingsStore(this, taskqueue, runtimecontext);
        env = runtimecontext;
        enabled = flag;
        // Both handlers are registered under the same object store key before any load, so the
        // load started at the end of the constructor can use them.
        scheduler.register(SettingsStore.objectStore, new ConfigLoader(this, runtimecontext));
        scheduler.register(SettingsStore.objectStore, new ConfigSaver(this, runtimecontext));
        try
        {
            String s;
            if (flag)
            {
                s = (new StringBuilder()).append(STRINGS[3]).append(getClass().getName()).toString();
            } else
            {
                s = (new StringBuilder()).append(STRINGS[2]).append(getClass().getName()).toString();
            }
            // If the reflective lookup throws, poller stays null. onSaved and setConfig test for
            // null and then skip syncing, so the manager still loads and saves locally.
            poller = (new SyncedObjectBuilder(this)).addMethod(STRINGS[0], ConfigManager.class.getDeclaredMethod("", Map.class)).withName(s).build(runtimecontext.getSettings());
        }
        catch (NoSuchMethodException nosuchmethodexception)
        {
            Log.warn(TAG, STRINGS[1], nosuchmethodexception);
        }
        start();
    }

    @Override
    public long getVersion()
    {
        try
        {
            if (config == null)
            {
                return 0x13e98539L;
            }
            return CryptoUtil.mapChecksum(JsonMaps.toMap(config.toJson()));
        }
        catch (JSONException jsonexception)
        {
            Log.info(TAG, STRINGS[9], jsonexception);
            env.getReporter().recordError(Status.FAILED, jsonexception);
        }
        return 0L;
    }

    @Override
    public void start()
    {
        scheduler.load();
    }

    public void stop()
    {
        scheduler.disable();
    }

    @Override
    public void onSaved()
    {
        if (poller == null)
        {
            return;
        }
        poller.setVersion(getVersion());
    }

    @Override
    public void requestSave()
    {
        if (env.getSettings().isInSameProcess())
        {
            scheduler.scheduleSave(50L);
        }
    }

    void triggerSync()
    {
        scheduler.remove(STRINGS[4]);
    }

    protected synchronized ExperimentState2 getConfig()
    {
        return config;
    }

    // Looked up reflectively when the poller is built
    private synchronized void setConfigFromMap(Map<Object, Object> map)
    {
        try
        {
            config = ExperimentState2.fromJson(JsonMaps.fromMap(map), env);
        }
        catch (JSONException jsonexception)
        {
            Log.error(TAG, STRINGS[5], jsonexception);
            env.getReporter().recordError(Status.FAILED, jsonexception);
        }
        catch (MissingKeyException missingkeyexception)
        {
            Log.error(TAG, STRINGS[6], missingkeyexception);
            env.getReporter().recordError(Status.FAILED, missingkeyexception);
        }
    }

    protected synchronized void setConfig(ExperimentState2 experimentstate2)
    {
        config = experimentstate2;
        // The change is saved here; the process sync only passes it on
        requestSave();
        if (poller == null)
        {
            return;
        }
        try
        {
            Map map = JsonMaps.toMap(config.toJson());
            // getVersion runs inside this lock on the state just set, so the recorded version
            // matches the recorded map.
            poller.record(STRINGS[8], getVersion(), new Object[] {
                map
            });
        }
        catch (JSONException jsonexception)
        {
            Log.error(TAG, STRINGS[7], jsonexception);
            env.getReporter().recordError(Status.FAILED, jsonexception);
        }
    }

    static final String TAG;
    private static final String STRINGS[];
    /**
     * Store that loads, saves and schedules saves for this manager; it is given this manager in
     * its constructor.
     */
    private final SettingsStore scheduler;
    /**
     * Stays null when the reflective method lookup failed.
     */
    private SyncedObject poller;
    private RuntimeContext env;
    private boolean enabled;
    /**
     * Read and written under this object's monitor by getConfig and both setters, but getVersion
     * reads it without taking the lock.
     */
    ExperimentState2 config;

    static
    {
        // Decodes the string table
        String table[] = new String[10];
        // target and slot say where the next decoded string goes, and next names the state for the
        // following pass.
        String target[] = table;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true)
        {
            // current is -1 on the first pass, which takes the default case and fills slot 0. Each
            // case k then fills slot k+1, so slots 0 to 9 fill in order, and case 8 publishes the
            // table.
            int current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int mode;
            // A one-character string starts straight in XOR mode. Longer strings first go to the
            // check of whether every character is done.
            if (length == 1)
            {
                mode = 0;
            } else
            {
                mode = 1;
            }
            while (true)
            {
                if (mode == 0)
                {
                    int index = pos;
                    while (true)
                    {
                        char c = chars[index];
                        int key;
                        // Keys repeat every five positions, so the character at position 7 gets
                        // the case 2 key.
                        switch (pos % 5)
                        {
                        case 0:
                            key = 8;
                            break;
                        case 1:
                            key = 58;
                            break;
                        case 2:
                            key = 93;
                            break;
                        case 3:
                            key = 37;
                            break;
                        default:
                            key = 26;
                            break;
                        }
                        chars[index] = (char)(c ^ key);
                        pos++;
                        // For a non-empty array this breaks after one character, so each switch
                        // into mode 0 changes exactly one character before the done check runs
                        // again.
                        if (length != 0)
                        {
                            break;
                        }
                        index = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= pos)
                {
                    // Every character has been processed, so the string is interned and stored in
                    // the current slot.
                    String value = new String(chars).intern();
                    switch (current)
                    {
                    case 0:
                        target[slot] = value;
                        target = table;
                        slot = 2;
                        encoded = "";
                        next = 1;
                        continue decode;
                    case 1:
                        target[slot] = value;
                        target = table;
                        slot = 3;
                        encoded = "";
                        next = 2;
                        continue decode;
                    case 2:
                        target[slot] = value;
                        target = table;
                        slot = 4;
                        encoded = "";
                        next = 3;
                        continue decode;
                    case 3:
                        target[slot] = value;
                        target = table;
                        slot = 5;
                        encoded = "";
                        next = 4;
                        continue decode;
                    case 4:
                        target[slot] = value;
                        target = table;
                        slot = 6;
                        encoded = "";
                        next = 5;
                        continue decode;
                    case 5:
                        target[slot] = value;
                        target = table;
                        slot = 7;
                        encoded = "";
                        next = 6;
                        continue decode;
                    case 6:
                        target[slot] = value;
                        target = table;
                        slot = 8;
                        encoded = "";
                        next = 7;
                        continue decode;
                    case 7:
                        target[slot] = value;
                        target = table;
                        slot = 9;
                        encoded = "";
                        next = 8;
                        continue decode;
                    case 8:
                        target[slot] = value;
                        STRINGS = table;
                        // TAG is assigned only after all ten slots are stored.
                        TAG = ConfigManager.class.getSimpleName();
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        next = 0;
                        continue decode;
                    }
                }
                mode = 0;
            }
        }
    }
}
