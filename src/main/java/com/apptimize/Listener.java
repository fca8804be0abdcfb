package com.apptimize;

public interface Listener {
    void register(LifecycleListener2 l);

    boolean isActive();
}
