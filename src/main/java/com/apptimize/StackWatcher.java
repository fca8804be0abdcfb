/*
 * Tests whether a given method is running on the calling thread by scanning its stack trace for a
 * frame with the same declaring class name and method name, so overloads are not told apart. The
 * constructor registers a StackListener with the owning context. While the owner reports
 * debugging, the first trace taken for each thread is cached in threadStacks and reused by later
 * calls on that thread.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;

public class StackWatcher {
    private static String className;

    private static final String ignoredName;

    /**
     * Traces cached per thread during debugging; a cached trace shows the stack as it was at that
     * thread's first call, not the current one.
     */
    HashMap<Thread, StackTraceElement[]> threadStacks;
    private RuntimeContext owner;

    // Decodes the XOR-masked method name.
    static {
        char[] location = "".toCharArray();
        for (int idx = 0; idx < location.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 31;
                    break;
            }
            location[idx] = (char) (location[idx] ^ key);
        }
        ignoredName = new String(location).intern();
        className = StackWatcher.class.getSimpleName();
    }

    public StackWatcher(RuntimeContext owner) {
        threadStacks = new HashMap<Thread, StackTraceElement[]>();
        this.owner = owner;
        owner.register(new StackListener(this));
    }

    /**
     * Checks whether the given method appears on the current thread's stack.
     */
    public boolean isOnStack(Method method) {
        int captureMore = HookState.mode;
        Thread thread = Thread.currentThread();
        StackTraceElement[] stack = null;
        if (owner.isDebugging()) {
            // While debugging, one stack trace per thread is taken and reused by later callers.
            synchronized (this) {
                if (threadStacks != null) {
                    stack = threadStacks.get(thread);
                    if (stack == null) {
                        stack = thread.getStackTrace();
                        threadStacks.put(thread, stack);
                    }
                }
            }
        }
        if (stack == null) {
            stack = thread.getStackTrace();
        }
        // A method with the ignored name is never reported as on the stack, whatever the trace
        // holds.
        if (method.getName().equals(ignoredName)) {
            return false;
        }
        StackTraceElement[] elements = stack;
        int length = elements.length;
        int index = 0;
        while (index < length) {
            StackTraceElement st = elements[index];
            // With mode 0, frames whose class is HookController are passed over and cannot produce
            // a match.
            if (!st.getClassName().equals(HookController.class.getName()) || captureMore != 0) {
                if (st.getClassName().equals(method.getDeclaringClass().getName()) && st.getMethodName().equals(method.getName())) {
                    return true;
                }
            }
            index++;
            if (captureMore != 0) {
                break;
            }
        }
        return false;
    }
}
