/*
 * Lists the child views of a tracked ViewGroup as nodes built by the filter. Before the loop,
 * reflection checks two declared fields on the first child's layout params class. The results go
 * into static flags, so the last probe by any instance governs all of them. If the first field is
 * missing, no children are returned. Otherwise, each accepted child gets an index read
 * reflectively from its layout params, or its loop position when the second field is absent. A
 * child that throws is logged and skipped.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewChildScanner extends ViewTracker {
    private static final String tag = ViewChildScanner.class.getSimpleName();

    /**
     * Null until some ViewGroup with children has been probed; the value is shared by every
     * instance.
     */
    private static Boolean lacksLayoutField = null;
    /**
     * Starts true and is shared like lacksLayoutField; a probe that does not find the field
     * switches indexing to the loop position.
     */
    private static Boolean hasLayoutField = true;
    /**
     * Decides which children are tracked and creates their nodes.
     */
    private HookConfig viewFilter;

    private static final String[] strings = {
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask("")
    };

    public ViewChildScanner(View view, ParentNode parent, Integer index, HookConfig filter) {
        super(view, parent, index, filter);
        viewFilter = filter;
    }

    @Override
    protected List<ViewInfo> collectChildren() {
        // When set, the filter check is bypassed and the loop stops after the first child.
        boolean flag = HookConfig.lenientHelperMode;
        List<ViewInfo> results = new ArrayList<ViewInfo>();
        // The view is only weakly reachable here and may already be gone; an empty list is
        // returned then.
        View view = getViewRef().get();
        if (view == null) {
            return results;
        }
        if (!(view instanceof ViewGroup)) {
            return results;
        }
        final ViewGroup vg = (ViewGroup) view;

        // With no children the probe leaves the static flags as they were, and the loop has
        // nothing to visit anyway.
        probeLayoutFields(vg);

        // A failed probe, or one that never ran, ends collection with an empty list.
        if (!isLayoutProbeOk()) {
            return results;
        }

        // Kept outside the loop so the error log can name the class of the last params read.
        ViewGroup.LayoutParams layoutParams = null;
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                View child = vg.getChildAt(i);
                if (viewFilter.canTrack(child) || flag) {
                    // this will throw if the field is not found
                    int index = i;

                    if (hasLayoutField) {
                        layoutParams = child.getLayoutParams();

                        // read the child's index from a field of its layout params
                        Field layoutIndex = layoutParams.getClass().getDeclaredField(strings[2]);
                        layoutIndex.setAccessible(true);

                        // Replaces the loop position with the value stored in the layout params.
                        index = layoutIndex.getInt(layoutParams);
                    }

                    results.add(viewFilter.createNode(child, this, index));
                }

            } catch (Exception e) {
                // Logs the child's position and the group's child count; the loop then goes on
                // with the next child.
                Log.error(tag, strings[0] + i + strings[1] + count + " " + ((layoutParams == null) ? strings[3] : layoutParams.getClass().getName()), e);
            }
            if (flag) {
                break;
            }
        }
        return results;
    }

    /**
     * Only the first child's layout params class is inspected, and the result is applied to every
     * child.
     */
    private void probeLayoutFields(ViewGroup vg) {
        if (vg.getChildCount() > 0) {
            // check which fields the layout params of the first child declare
            try {
                // getDeclaredField throws when the field is absent, and a null params object
                // throws too; both count as a failed probe.
                vg.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[5]);
                lacksLayoutField = false;
            } catch (Exception e) {
                lacksLayoutField = true;
                Log.warn(tag, strings[4]);
            }

            try {
                vg.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[6]);
                hasLayoutField = true;
            } catch (Exception e) {
                hasLayoutField = false;   // use the child's position instead
            }
        }
    }

    private boolean isLayoutProbeOk() {
        // True only after a probe has run and found the first field.
        return ((lacksLayoutField != null) && !lacksLayoutField);
    }

    // strings are stored masked with a repeating five-value XOR key
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Same position-cycled XOR as the other masked tables, with its own key values, e.g.
            // index 7 gives 7 % 5 = 2, so it uses 64.
            switch (i % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so that equal strings share a single instance.
        return new String(chars).intern();
    }
}
