/*
 * Fans screen lifecycle events out to every RegistryListener that has been added. Activity events
 * arrive through the methods that LifecycleCallbacksWrapper calls. Fragment events come from
 * fragmentCallbacks, which onActivityCreated registers on each activity's fragment manager. Object
 * attachment is reported through the ActivityTracker methods. Each dispatch loop walks a fixed
 * snapshot of the listener list, so listeners can be added from another thread while events are
 * being delivered.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lifecycle of the app's screens, told to the listeners: the activities (from the application's lifecycle
 * callbacks, through LifecycleCallbacksWrapper), the fragments of each created activity (from its fragment manager),
 * and the objects that attach to an activity through a method taking it (heard with HookController).
 */
class ListenerRegistry implements ActivityTracker {
    /**
     * Copy-on-write: iteration never throws ConcurrentModificationException, and a listener added
     * during a dispatch hears only later events.
     */
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                    // An attach is reported twice, in this order: first as a state change of the
                    // fragment, then as a lifecycle event that pairs the fragment with its host
                    // activity.
                    onActivityState(fragment);
                    onActivityLifecycle(fragment, fragment.getActivity());
                }

                @Override
                public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view,
                                                  Bundle savedInstanceState) {
                    for (RegistryListener listener : listeners) {
                        // A fresh FragmentHandle is built for each listener, holding the fragment
                        // and whatever getActivity returns at the time of the callback.
                        listener.onFragmentViewReady(new FragmentHandle(fragment, fragment.getActivity()), view);
                    }
                }

                @Override
                public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                    for (RegistryListener listener : listeners) {
                        listener.onFragmentDestroyed(new FragmentHandle(fragment, fragment.getActivity()));
                    }
                }
            };

    ListenerRegistry(UiDispatcher dispatcher, RuntimeContext runtimeContext) {
        // the fragment method that takes the activity it attaches to (its name is emptied: no method is matched)
        HookController.addListenerForMethods(Fragment.class, "", new ActivityMethodCallback(this));
    }

    void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    void onActivityCreated(Activity activity) {
        // The framework FragmentManager has registerFragmentLifecycleCallbacks only from API 26
        // (O), so older devices get no fragment events from here. Passing true also covers
        // fragments nested in child fragment managers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
        }
    }

    void onActivityStarted(Activity activity) {
        // Started, resumed, paused and stopped pass straight through, in the order the wrapper
        // delivers them.
        for (RegistryListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    void onActivityResumed(Activity activity) {
        for (RegistryListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    void onActivityPaused(Activity activity) {
        for (RegistryListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    void onActivityStopped(Activity activity) {
        for (RegistryListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityState(Object target) {
        for (RegistryListener listener : listeners) {
            listener.onActivityState(target);
        }
    }

    @Override
    public void onActivityLifecycle(Object target, Activity activity) {
        for (RegistryListener listener : listeners) {
            listener.onActivityLifecycle(target, activity);
        }
    }
}
