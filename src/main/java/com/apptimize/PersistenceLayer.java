/*
 * Pairs a sending side with a receiving side. write hands the key and the arguments to the agent.
 * apply looks the key up and invokes the stored method reflectively on the owner.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * A named set of an owner's methods that only the owner process runs: a call is sent through the hub and applied
 * there.
 */
class PersistenceLayer {
    private static final String TAG = PersistenceLayer.class.getSimpleName();

    private final Object owner;
    private final String name;
    private final Map<String, Method> methods;
    private final ApptimizeAgent agent;

    PersistenceLayer(Object owner, String name, Map<String, Method> methods, ApptimizeAgent agent) {
        this.owner = owner;
        this.name = name;
        this.methods = methods;
        this.agent = agent;
        // Registration happens in the constructor, so a layer can receive calls under its name as
        // soon as it is built.
        agent.registerLayer(name, this);
    }

    /** Sends the call of the method under the key to the owner process. */
    void write(String key, Object... args) {
        agent.broadcastCall(name, key, 0L, args);
    }

    /** Runs a sent call on the owner. */
    void apply(String key, Object[] args) {
        Method method = methods.get(key);
        // A key with no method is ignored without a log line.
        if (method == null) {
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(owner, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.error(TAG, "", e);
        }
    }
}
