package com.apptimize;

public abstract class Task2<V>
{
    public abstract String getName();

    public abstract V fetchValue();

    public abstract void applyValue(V v);

    public boolean isOptional() {
        return false;
    }
}
