/*
 * Thin StringVariable subclass whose value is a method name.
 */
package com.apptimize;

/**
 * The config's value for a code-block test: the name of the variant's method to run.
 */
public class TestMethodInfo extends StringVariable {
    /**
     * @param name        key of the code block
     * @param value       name of the variant's method
     * @param usesDefault true when the baseline runs
     * @param type        type name of the value
     * @param hash        hash the value carries, or null
     */
    public TestMethodInfo(String name, String value, boolean usesDefault, String type, String hash) {
        // The superclass takes the type before the value, so the second and third arguments are
        // swapped when passed on.
        super(name, type, value, usesDefault, hash);
    }
}
