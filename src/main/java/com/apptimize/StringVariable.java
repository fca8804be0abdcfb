/*
 * A VariableRecord whose value is read as a String, with an extra hash kept as given.
 */
package com.apptimize;

/**
 * A string value of the config that carries a hash, which the variable it is read for must match.
 */
public class StringVariable extends VariableRecord {
    private final String hash;

    public StringVariable(String name, String type, String value, boolean usesDefault, String hash) {
        super(name, type, value, usesDefault);
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String getValue() {
        // The cast throws a ClassCastException if the stored value is not a String.
        return (String) super.getValue();
    }
}
