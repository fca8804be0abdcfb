/*
 * A VariableRecord whose kind is the KIND constant; it passes name, type, value and the default
 * flag straight to the superclass.
 */
package com.apptimize;

/**
 * A variable value given by an experiment's winning variant (rather than by an instant update).
 */
public class WinnerVariableRecord extends VariableRecord {
    static final String KIND = "";

    public WinnerVariableRecord(String name, String type, Object value, boolean usesDefault) {
        super(name, type, value, usesDefault);
    }

    @Override
    String getKind() {
        return KIND;
    }
}
