/*
 * Scans the current thread's stack for frames belonging to methods that a binding factory lists,
 * and logs a warning when such a frame fails a check. A frame fails if it is not the expected
 * caller. A frame that is the expected caller still fails if two listed methods share a class and
 * name, or if that method appears twice at one line. checkStackTrace drives the scan, and each
 * helper matches frames to methods by class and method name only. A static initializer fills the
 * log tag and the two message fragments that wrap the factory name in the warning.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallStackChecker {
    private static final String TAG;
    private static final String[] lookupStrings;

    // Decodes the lookup strings by XOR with a five-value key.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int step = -1;
        decodeLoop:
        while (true) {
            char[] chars = encoded.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 54;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            // The first pass runs with step -1 and fills slot 0, then switches to slot 1 with step
            // 0, so the loop ends after exactly two passes.
            switch (step) {
                case 0:
                    break decodeLoop;
                default:
                    index = 1;
                    encoded = "";
                    step = 0;
                    break;
            }
        }
        lookupStrings = decoded;
        TAG = CallStackChecker.class.getSimpleName();
    }

    /**
     * Line numbers and parameter types are ignored, so overloads with one name match the same
     * frame.
     */
    private static boolean isSameFrame(StackTraceElement frame, Method method) {
        return frame.getClassName().equals(method.getDeclaringClass().getName()) && frame.getMethodName().equals(method.getName());
    }

    /**
     * Each pair is compared, and a method is skipped against itself by equals, so true means two
     * distinct Method objects share class and name. When TypedValueKey.enabled is set, only the
     * first element is compared with itself, which returns true for any non-empty list.
     */
    private static boolean hasDuplicateOverride(List<Method> list) {
        for (Method m : list) {
            for (Method m2 : list) {
                if (!m.equals(m2) || TypedValueKey.enabled) {
                    if (m.getDeclaringClass().equals(m2.getDeclaringClass()) && m.getName().equals(m2.getName())) {
                        return true;
                    }
                }
                if (TypedValueKey.enabled) {
                    break;
                }
            }
            if (TypedValueKey.enabled) {
                break;
            }
        }
        return false;
    }

    private static boolean hasRepeatedLine(StackTraceElement[] frames, Method method) {
        Set<Integer> seen = new HashSet<>();
        for (StackTraceElement frame : frames) {
            if (isSameFrame(frame, method)) {
                if (seen.contains(Integer.valueOf(frame.getLineNumber()))) {
                    return true;
                }
                seen.add(Integer.valueOf(frame.getLineNumber()));
            }
            if (TypedValueKey.enabled) {
                break;
            }
        }
        return false;
    }

    public static void checkStackTrace(BindingFactory bindingFactory, Method expectedCaller) {
        // The flag is read once, so the whole scan uses one value; when it is set, the scan
        // returns after the first listed method of the first frame.
        boolean together = TypedValueKey.enabled;
        List<Method> clientMethods = bindingFactory.getMethods();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int index = 0;
        while (true) {
            int i = index;
            if (i >= length) {
                return;
            }
            StackTraceElement frame = stackTrace[i];
            for (Method binding : clientMethods) {
                if (isSameFrame(frame, binding)) {
                    boolean ok = true;
                    if (!isSameFrame(frame, expectedCaller)) {
                        ok = false;
                    } else {
                        if (hasDuplicateOverride(clientMethods)) {
                            ok = false;
                        }
                        // This check takes a newly captured stack, not the array being scanned.
                        if (hasRepeatedLine(Thread.currentThread().getStackTrace(), binding)) {
                            ok = false;
                        }
                    }
                    if (!ok) {
                        // The new Exception is never thrown; it only carries the current stack
                        // into the log entry.
                        Log.warn(TAG, lookupStrings[1] + bindingFactory.getName() + lookupStrings[0], new Exception());
                    }
                }
                if (together) {
                    return;
                }
            }
            index = i + 1;
        }
    }
}
