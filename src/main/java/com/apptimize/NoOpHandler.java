package com.apptimize;

/**
 * A do-nothing implementation.
 */
public class NoOpHandler extends LifecycleAdapter {
    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }
}
