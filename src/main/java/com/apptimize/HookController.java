/*
 * A static registry from Method to listener lists, filled by the add methods and read by dispatch,
 * which the SDK calls after it makes a call itself. While dispatch runs, the returned value sits
 * in a thread-local so listeners can read it through getResult. The map is guarded by the class
 * lock, and each list is copy-on-write, so dispatch can iterate a list outside the lock while
 * listeners are being added.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of method calls. Android has no in-process method hooking, so no call is intercepted:
 * the SDK reports the calls it makes itself (a property set through its binding) with dispatch, and the
 * listeners registered for that method hear of them.
 */
class HookController {
    private static final Map<Method, List<MethodCallback>> callbacks = new HashMap<Method, List<MethodCallback>>();
    // the value the dispatched call returned, while its listeners run
    private static final ThreadLocal<Object> result = new ThreadLocal<Object>();

    private HookController() {
    }

    /** The dispatch of routed calls needs no engine, so it runs on every device. */
    static boolean isRunning() {
        return true;
    }

    /** A device where the listeners cannot run. */
    static boolean isRestrictedDevice() {
        // Always false, since isRunning always returns true.
        return !isRunning();
    }

    /** Reading the process's own activity records by reflection needs no engine to prepare it. */
    static boolean isPrepared() {
        return true;
    }

    /** Called after that read: with no engine, nothing was changed that must be restored. */
    static void finishSetup() {
    }

    /** Adds the listener to every public method of the class with that name. */
    static void addListenerForMethods(Class<?> type, String name, MethodCallback callback) {
        // getMethods includes inherited public methods, so every overload and inherited method
        // with that name gets the listener.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                addListenerUnlessRegistered(method, callback);
            }
        }
    }

    /** Adds the listener to the method unless an equal listener is there already. */
    static synchronized void addListenerUnlessRegistered(Method method, MethodCallback callback) {
        List<MethodCallback> list = callbacks.get(method);
        if (list == null) {
            list = new CopyOnWriteArrayList<MethodCallback>();
            callbacks.put(method, list);
        }
        // contains uses the listener's equals, so adding an equal listener twice for one method
        // changes nothing.
        if (!list.contains(callback)) {
            list.add(callback);
        }
    }

    /** Reports a call of the method on the target, after it returned the given result. */
    static void dispatch(Method method, Object target, Object[] args, Object returned) {
        List<MethodCallback> list;
        // Only the lookup is done under the class lock; the listeners run without holding it.
        synchronized (HookController.class) {
            list = callbacks.get(method);
        }
        if (list == null) {
            return;
        }
        // The previous result is saved and put back in finally, so a nested dispatch from a
        // listener sees its own result and the outer result is restored afterwards, even if a
        // listener throws.
        Object previous = result.get();
        result.set(returned);
        try {
            for (MethodCallback callback : list) {
                // A listener that throws ends the dispatch, and the listeners after it are not
                // called for that call.
                callback.invoke(method, target, args);
            }
        } finally {
            result.set(previous);
        }
    }

    /** The result of the call being dispatched. */
    static Object getResult() {
        return result.get();
    }
}
