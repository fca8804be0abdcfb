/*
 * Watches pager views and reports when an item moves to another position. Construction runs a
 * class check, then hooks a fixed list of view-group classes loaded from the given ClassLoader.
 * trackView also hooks the class of each supported view it is given. recordItem keeps each item's
 * last position and tells every PagerItemListener when that position changes. Class and method
 * names come from the lookupStrings table built in the static initializer.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PagerTracker {
    static final String TAG;
    HookConfig hookProvider;
    /**
     * Copy-on-write, so listeners can be added while notifyChange is iterating.
     */
    final List<PagerItemListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set as soon as hookViewClasses starts, so a repeat call hooks nothing.
     */
    private boolean hooked = false;
    private static final String[] lookupStrings;
    /**
     * Limits the missing-hook notice to one per tracker.
     */
    private boolean warned = false;
    UiDispatcher viewHooks;
    /**
     * Weak keys: an item no longer referenced elsewhere drops out of the map, so tracking its
     * position doesn't keep it alive.
     */
    final Map<Object, Integer> viewIds = new WeakHashMap<>();

    // Decodes the lookup strings by XOR with a five-value key.
    static {
        // Eleven slots, filled one per pass of the loop.
        String[] decoded = new String[11];
        int index = 0;
        String encoded = "";
        // step starts at -1, so the first pass stores slot 0 and the default branch then moves on
        // to slot 1 with step 0.
        int step = -1;
        decodeLoop:
        while (true) {
            char[] chars = encoded.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // The key repeats every five characters; for example, position 7 uses the case for
                // 7 % 5 = 2.
                switch (pos % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 35;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // intern makes each entry the canonical String instance for its content.
            decoded[index] = new String(chars).intern();
            // Each case names the next slot and its input: step k (0 to 8) moves to slot k + 2,
            // and step 9 exits after slot 10 is written. All eleven slots are therefore filled
            // exactly once.
            switch (step) {
                case 0:
                    index = 2;
                    encoded = "";
                    step = 1;
                    break;
                case 1:
                    index = 3;
                    encoded = "";
                    step = 2;
                    break;
                case 2:
                    index = 4;
                    encoded = "";
                    step = 3;
                    break;
                case 3:
                    index = 5;
                    encoded = "";
                    step = 4;
                    break;
                case 4:
                    index = 6;
                    encoded = "";
                    step = 5;
                    break;
                case 5:
                    index = 7;
                    encoded = "";
                    step = 6;
                    break;
                case 6:
                    index = 8;
                    encoded = "";
                    step = 7;
                    break;
                case 7:
                    index = 9;
                    encoded = "";
                    step = 8;
                    break;
                case 8:
                    index = 10;
                    encoded = "";
                    step = 9;
                    break;
                case 9:
                    break decodeLoop;
                default:
                    index = 1;
                    encoded = "";
                    step = 0;
                    break;
            }
        }
        lookupStrings = decoded;
        // TAG is assigned only after the table is built, in this same static block.
        TAG = PagerTracker.class.getSimpleName();
    }

    /**
     * If the class named by lookupStrings[6] can be found, an error is logged; if it can't, the
     * reporter records Status.CLASS_MISSING instead. Class.forName here uses this class's own
     * loader, not the one passed to the constructor.
     */
    private static void verifyClassPresent(RuntimeContext ctx) {
        try {
            Class.forName(lookupStrings[6]);
            Log.error(TAG, lookupStrings[5]);
        } catch (ClassNotFoundException e) {
            ctx.getReporter().recordEmpty(Status.CLASS_MISSING);
        }
    }

    public PagerTracker(HookConfig provider, ClassLoader loader, RuntimeContext ctx) {
        this.hookProvider = provider;
        this.viewHooks = provider.getUiDispatcher();
        verifyClassPresent(ctx);
        hookViewClasses(loader);
    }

    public static boolean isSupportedView(View v) {
        // True when ReflectUtil finds the view to be an instance of the class named by
        // lookupStrings[4].
        return ReflectUtil.isInstanceOf(v, lookupStrings[4]);
    }

    /**
     * Views of other classes are ignored. Unlike hookViewGroupClass, this registers through
     * addListenerForMethods, by the method name lookupStrings[3] on the view's runtime class.
     */
    public synchronized void trackView(View view) {
        if (isSupportedView(view)) {
            HookController.addListenerForMethods(view.getClass(), lookupStrings[3], new ViewHookListener(this));
        }
    }

    private void hookViewClasses(ClassLoader loader) {
        // With lenientHelperMode set, the loop stops after the first class name, whether or not
        // that class loaded.
        boolean stopEarly = HookConfig.lenientHelperMode;
        if (!this.hooked) {
            this.hooked = true;
            // Classes are tried in slot order 9, 10, 7, 8. A class missing from the loader is
            // skipped, and the remaining ones are still tried.
            String[] classNames = new String[]{lookupStrings[9], lookupStrings[10], lookupStrings[7], lookupStrings[8]};
            int length = classNames.length;
            int i = 0;
            while (i < length) {
                try {
                    hookViewGroupClass(loader.loadClass(classNames[i]));
                } catch (ClassNotFoundException e) {
                }
                i++;
                if (stopEarly) {
                    break;
                }
            }
        }
    }

    private void hookViewGroupClass(Class<?> cls) {
        try {
            // Targets the method named lookupStrings[1] that takes a ViewGroup and an int. If the
            // class lacks it, a one-time notice and a warning with the exception are logged, and
            // hooking goes on with the next class.
            HookController.addListenerUnlessRegistered(ReflectUtil.getMethod(cls, lookupStrings[1], ViewGroup.class, Integer.TYPE), new ViewGroupListener(this));
        } catch (NoSuchMethodException e) {
            warnMissingHook();
            Log.warn(TAG, lookupStrings[0], e);
        }
    }

    public void addListener(PagerItemListener listener) {
        this.listeners.add(listener);
    }

    public Integer getViewId(Object view) {
        return this.viewIds.get(view);
    }

    /** The pager item is at the position; when it was known at another one, the move is reported. */
    void recordItem(Object item, int position) {
        // put returns the old position, so one map operation both records the new position and
        // yields the value to compare.
        Integer previous = this.viewIds.put(item, position);
        // previous is unboxed for the comparison, so positions compare by value. An item known at
        // 2 and now at 3 notifies with 3; a first sighting, or the same position again, notifies
        // nobody.
        if (previous != null && previous != position) {
            notifyChange(item, position);
        }
    }

    void notifyChange(Object item, int position) {
        // Each listener is called in turn on the caller's thread, over a snapshot of the list.
        for (PagerItemListener listener : this.listeners) {
            listener.notifyChange(item, position);
        }
    }

    private void warnMissingHook() {
        if (!this.warned) {
            Log.notice(TAG, lookupStrings[2]);
            this.warned = true;
        }
    }
}
