/*
 * Reads and writes one named property on target objects through reflection, resolving public
 * methods by name on the runtime class of each target at call time. The three-argument constructor
 * derives the getter and setter names by putting a prefix from the static lookupStrings table in
 * front of the capitalized field name, while the five-argument form takes both names as given.
 * setValue and getValue log reflection failures under BindingRegistry.logTag instead of throwing
 * them, and getValue then returns null. The static initializer fills lookupStrings when the class
 * loads, before any constructor or log call reads it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveAccessor<T, V> implements Accessor<T, V> {

    /**
     * valueType is what getValueType returns; ownerType is the exact parameter type the setter
     * must declare and picks the getter prefix.
     */
    private Class<V> valueType;
    private Class<T> ownerType;

    private String fieldName;
    private String getterName;
    private String setterName;
    /**
     * Shared by all instances: each constructor reads it to decide whether to toggle Task.flag,
     * and setValue raises it only while Task.flag is set.
     */
    public static int invocations = 0;
    private static final String[] lookupStrings;

    // Lookup strings are stored encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 99;
                    break;
                }
                case 1: {
                    key = 67;
                    break;
                }
                case 2: {
                    key = 75;
                    break;
                }
                case 3: {
                    key = 94;
                    break;
                }
                default: {
                    key = 14;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static <T> String accessorNameFor(Class<T> ownerType, String fieldName) {
        // Boolean or boolean owner types take prefix entry 7, every other type takes entry 8.
        return ownerType == Boolean.class || ownerType == Boolean.TYPE ? lookupStrings[7] + ReflectiveAccessor.capitalize(fieldName) : lookupStrings[8] + ReflectiveAccessor.capitalize(fieldName);
    }

    private static String capitalize(String string) {
        // The empty check avoids substring(0, 1) throwing on ""; for example "text" becomes
        // "Text".
        return string.equals("") ? string : string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    public ReflectiveAccessor(Class<V> valueType, Class<T> ownerType, String fieldName) {
        this(valueType, ownerType, fieldName, ReflectiveAccessor.accessorNameFor(ownerType, fieldName), ReflectiveAccessor.setterNameFor(fieldName));
    }

    private static <T> String setterNameFor(String string) {
        return lookupStrings[0] + ReflectiveAccessor.capitalize(string);
    }

    static {
        // Nine entries: 0 is the setter prefix, 1 to 6 are log format patterns, 7 and 8 are getter
        // prefixes.
        lookupStrings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    public ReflectiveAccessor(Class<V> valueType, Class<T> ownerType, String fieldName, String getterName, String setterName) {
        int n = invocations;
        this.valueType = valueType;
        this.ownerType = ownerType;
        this.fieldName = fieldName;
        this.getterName = getterName;
        this.setterName = setterName;
        if (n != 0) {
            Task.flag = !Task.flag;
        }
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> valueType, Class<T> ownerType, String fieldName, String getterName, String setterName) {
        return new ReflectiveAccessor<T, V>(valueType, ownerType, fieldName, getterName, setterName);
    }

    public static <T, V> ReflectiveAccessor<T, V> createFromField(Class<V> valueType, Class<T> ownerType, String fieldName) {
        return new ReflectiveAccessor<T, V>(valueType, ownerType, fieldName);
    }

    @Override
    public Class<V> getValueType() {
        return this.valueType;
    }

    @Override
    public Method getGetterMethod() throws NoSuchMethodException {
        return this.findSetter(this.getValueType());
    }

    @Override
    public void setValue(V view, T value) {
        int n = invocations;
        try {
            // A null view throws from getClass before the try's catch clauses can help, since that
            // exception is not among them.
            this.findSetter(view.getClass()).invoke(view, value);
        }
        catch (NoSuchMethodException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[1], this.fieldName, view.toString()), e);
        }
        catch (IllegalAccessException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[2], this.fieldName, view.toString()), e);
        }
        catch (InvocationTargetException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[3], this.fieldName, view.toString()), e);
        }
        if (Task.flag) {
            invocations = ++n;
        }
    }

    @Override
    public T getValue(V view) {
        try {
            // The cast is unchecked, so a getter returning another type fails only where the
            // caller uses the result.
            return (T)this.findGetter(view.getClass()).invoke(view, new Object[0]);
        }
        catch (NoSuchMethodException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[5], this.fieldName, view.toString()), e);
            return null;
        }
        catch (IllegalAccessException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[6], this.fieldName, view.toString()), e);
            return null;
        }
        catch (InvocationTargetException e) {
            Log.error(BindingRegistry.logTag, String.format(lookupStrings[4], this.fieldName, view.toString()), e);
            return null;
        }
    }

    private Method findGetter(Class<?> ownerType) throws NoSuchMethodException {
        // Only a public, zero-argument method matches, inherited ones included.
        return ownerType.getMethod(this.getterName, new Class[0]);
    }

    private Method findSetter(Class<?> ownerType) throws NoSuchMethodException {
        try {
            // Parameter types must match exactly, so a setter taking int is not found when
            // ownerType is Integer.class.
            return ownerType.getMethod(this.setterName, this.ownerType);
        }
        catch (Throwable throwable) {
            throw ReflectiveAccessor.sneakyThrow(throwable);
        }
    }

    /**
     * The generic cast is erased, so a checked exception such as NoSuchMethodException leaves
     * findSetter unwrapped and still reaches the matching catch in setValue; the return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
