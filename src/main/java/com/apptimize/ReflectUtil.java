/*
 * Helpers that work by class names and by walking up the superclass chain.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectUtil {

    /** The class, by its name. */
    static String describe(Class<?> type) {
        return type.getName();
    }

    /** The class, by its name, for reports made under the runtime. */
    static String describe(RuntimeContext context, Class<?> type) {
        return describe(type);
    }

    /** Whether the object's class or one of its superclasses has that name (the class need not be loadable). */
    static boolean isInstanceOf(Object object, String className) {
        // Comparing names instead of Class objects lets the check run without loading the named
        // class; interfaces are not checked.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The method of the class or of a superclass, public or not, made accessible. */
    static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Searches from the class upward, so a subclass's declaration is found before a
        // superclass's; interface methods are never looked at.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the method with these parameter types.
        throw new NoSuchMethodException(name);
    }
}
