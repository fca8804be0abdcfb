/*
 * Wraps a fragment, typed as Object, together with its activity so it can serve as a map key.
 * Equality and hash use only the fragment's identity, so the activity never affects lookups.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A fragment of the app and the activity it is attached to. Two handles are equal when they hold the same fragment.
 */
class FragmentHandle {
    private final Object fragment;
    private final Activity activity;

    FragmentHandle(Object fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    Object getFragment() {
        return fragment;
    }

    Activity getActivity() {
        return activity;
    }

    @Override
    public boolean equals(Object other) {
        // Reference comparison rather than equals, so two distinct fragments that compare equal
        // stay separate keys.
        return other instanceof FragmentHandle && ((FragmentHandle) other).fragment == fragment;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fragment);
    }
}
