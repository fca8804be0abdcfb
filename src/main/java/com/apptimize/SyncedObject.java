/*
 * Keeps a version per named object and routes calls: record sends a local call on, broadcast from
 * the owner process and forwarded from any other, getLocalValue replays a received call on the
 * owner through reflection, and submit and setVersion set the version. A thread-local flag set
 * during a replay stops the replayed call from being sent again. The object registers itself with
 * the agent under its name, and applyMessage and onValueChanged find it there through getHandler.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * A named set of an owner's methods whose calls are kept in step across the app's processes: the owner process
 * sends each call with its version to the other processes, another process forwards it to the owner process.
 */
class SyncedObject {
    private static final String TAG = SyncedObject.class.getSimpleName();
    // Set while a call from another process is replayed: the replayed call is not sent again
    private static final ThreadLocal<Boolean> replaying = new ThreadLocal<>();

    private final LifecycleHook owner;
    private final String name;
    private final Map<String, Method> methods;
    private final ApptimizeAgent agent;
    /**
     * Volatile so a version set on one thread is seen by others.
     */
    private volatile long version;

    SyncedObject(LifecycleHook owner, String name, Map<String, Method> methods, ApptimizeAgent agent) {
        this.owner = owner;
        this.name = name;
        this.methods = methods;
        this.agent = agent;
        // Registration is the last step, after every field is assigned.
        agent.registerHandler(name, this);
    }

    /** Announces the saved version to the other processes. */
    void setVersion(long version) {
        this.version = version;
        // Only the owner process records the version with the agent; elsewhere only the field
        // changes.
        if (agent.isInSameProcess()) {
            agent.recordTime(name, version);
        }
    }

    /** The version this process holds now. */
    void submit(long version) {
        this.version = version;
    }

    long getVersion() {
        return version;
    }

    /** A call of the method under the key, made here, that gave the owner the version. */
    void record(String key, long version, Object... args) {
        // The version is taken even for a replayed call, which returns next without sending; for
        // example, a replay that records 7 leaves 7 here until applyMessage's submit sets the
        // sender's version.
        this.version = version;
        if (replaying.get() != null) {
            return;
        }
        if (agent.isInSameProcess()) {
            agent.broadcastCall(name, key, version, args);
        } else {
            agent.forwardCall(name, key, version, args);
        }
    }

    /** Replays a call from another process on the owner; returns the owner's version. */
    long getLocalValue(String key, Object[] args) {
        // A key with no method skips the call but still returns the owner's current version.
        Method method = methods.get(key);
        if (method != null) {
            replaying.set(Boolean.TRUE);
            try {
                // setAccessible lets non-public methods of the owner be invoked.
                method.setAccessible(true);
                method.invoke(owner, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing method is only logged; the caller still gets the version.
                Log.error(TAG, "", e);
            } finally {
                // Removed in finally so the flag never outlives the replay on this thread, even
                // when the method throws.
                replaying.remove();
            }
        }
        return owner.getVersion();
    }

    LifecycleHook getState() {
        return owner;
    }
}
