/*
 * Tracks one screen's root view weakly, together with a comparison naming that screen and the view
 * state the layouts resolve to for it. The factories build the comparison from the activity class,
 * from the fragment class with its activity class, or from an object's class with a window id.
 * update resolves the state and builds a frozen node for the root through the hook config;
 * assignIds reuses that node when there is one; toJson relinks and serialises it. As a ParentNode
 * it gives child nodes the resolved state and a one-element path.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of one tracked screen: an activity's window, a fragment's view, or the view of an object such as a
 * pager page. Its state is the part of the layouts that targets its screen; the nodes of its views resolve
 * theirs from it.
 */
public class TrackedView implements ParentNode {
    static final String TAG = TrackedView.class.getSimpleName();

    /**
     * Held weakly so a tracked screen does not keep a discarded view alive; any later call may
     * find the root gone.
     */
    private final WeakReference<View> rootRef;
    private final HookConfig hookConfig;
    private Comparison screen;
    private ViewState state = ViewState.empty();
    private ViewInfo rootNode;

    private TrackedView(View root, Comparison screen, ViewState layouts, HookConfig hookConfig) {
        this.rootRef = new WeakReference<View>(root);
        this.screen = screen;
        this.hookConfig = hookConfig;
        // Calling update here means state and root node are set before any factory returns.
        update(layouts);
    }

    public static TrackedView forActivity(Activity activity, ViewState layouts, HookConfig hookConfig) {
        // The activity's decor view is the root, so the whole window is tracked.
        return new TrackedView(activity.getWindow().getDecorView(),
                Comparisons.create("", activity.getClass(), null), layouts, hookConfig);
    }

    public static TrackedView forFragment(FragmentHandle fragment, Activity activity, View root, ViewState layouts,
                                          HookConfig hookConfig) {
        return new TrackedView(root, Comparisons.create("", fragment.getFragment().getClass(), activity.getClass()),
                layouts, hookConfig);
    }

    public static TrackedView forObject(Object object, View root, Integer windowId, ViewState layouts,
                                        HookConfig hookConfig) {
        return new TrackedView(root, Comparisons.createForWindow("", object.getClass(), null, windowId), layouts,
                hookConfig);
    }

    /**
     * Resolves the screen's state from the layouts, and links the nodes of the views below the root anew. The root's
     * node is frozen under this screen, so that the tree of an activity that holds the view does not take it.
     */
    public void update(ViewState layouts) {
        state = layouts.resolve(screen, null);
        View root = rootRef.get();
        // No node is made once the view has been collected, and later calls then see a null root
        // node.
        rootNode = root == null ? null : hookConfig.createNode(root, this, 0);
        if (rootNode != null) {
            rootNode.freeze();
        }
    }

    /** Resolves the screen's state from the layouts and applies it to the nodes there are. */
    public void assignIds(ViewState layouts) {
        // With no node yet, a full update is tried instead, which builds one if the view is still
        // there.
        if (rootNode == null) {
            update(layouts);
            return;
        }
        state = layouts.resolve(screen, null);
        rootNode.update();
    }

    /** The object moved to another window (page) position: its screen is the one at that position. */
    public void setWindowId(Integer windowId) {
        // Kind, class and parent class are kept. The state is not resolved again here, so the new
        // screen takes effect at the next update or assignIds.
        screen = new Comparison(screen.getKind(), screen.getClassName(), screen.getParentClassName(), windowId);
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Comparison> collectPaths() {
        List<Comparison> paths = new ArrayList<Comparison>();
        paths.add(screen);
        return paths;
    }

    /** The tree of the screen's views as they are now; empty when the root view is gone. */
    public JSONObject toJson() {
        if (rootNode == null) {
            return new JSONObject();
        }
        // Children are relinked first so the JSON reflects the views as they are now.
        rootNode.relinkChildren();
        try {
            return rootNode.toJson();
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
            return new JSONObject();
        }
    }
}
