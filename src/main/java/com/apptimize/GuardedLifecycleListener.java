package com.apptimize;

import android.app.Activity;

/**
 * Decorator that skips the wrapped {@link LifecycleListener} while the guard reports suppression,
 * and reports {@link Apptimize#onDeviceSuppressed()} when suppression begins during a delegated call.
 */
class GuardedLifecycleListener implements LifecycleListener
{
    private final LifecycleListener delegate;
    private final SdkInitializer guard;

    /**
     * Decorator constructor.
     * @param guard The optional guard. In case of null delegate is always invoked.
     * @param delegate The wrapped {@link LifecycleListener} subject to be guarded. Must not be null.
     */
    public GuardedLifecycleListener(final SdkInitializer guard, final LifecycleListener delegate)
    {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onAppBackground()
    {
        if (guard != null && guard.isSuppressed())
        {
            return;
        }

        this.delegate.onAppBackground();

        if (guard != null && guard.isSuppressed())
        {
            Apptimize.onDeviceSuppressed();
        }

    }

    @Override
    public void onActivityResumed(final Activity activity)
    {
        if (guard != null && guard.isSuppressed())
        {
            return;
        }

        this.delegate.onActivityResumed(activity);

        if (guard != null && guard.isSuppressed())
        {
            Apptimize.onDeviceSuppressed();
        }
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        if (guard != null && guard.isSuppressed())
        {
            return;
        }

        this.delegate.onActivityPaused(activity);

        if (guard != null && guard.isSuppressed())
        {
            Apptimize.onDeviceSuppressed();
        }
    }
}
