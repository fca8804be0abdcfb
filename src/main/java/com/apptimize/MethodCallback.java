package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the calls of a method it is registered for with HookController.
 */
abstract class MethodCallback {
    /** The method was called on the target with these arguments. */
    public abstract void invoke(Method method, Object target, Object[] args);
}
