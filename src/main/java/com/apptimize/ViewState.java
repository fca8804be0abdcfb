/*
 * Splits layout changes and actions down a view tree, one path step per level. update parses
 * layouts into pending lists and bumps the version. resolve is then called with a child's step and
 * binding: it returns a deeper state whose own changes were set on that view and whose pending
 * lists keep what lies further down. A lock guards the pending lists and the version; update swaps
 * the lists whole, so resolve reads them as one consistent pair.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout state of a node: the changes and actions that target it, and those still pending for the
 * nodes below it. The state made by create() holds the current layouts and their version; each node
 * resolves its own state from its owner's by its path step.
 */
public class ViewState {
    private static final String TAG = ViewState.class.getSimpleName();

    private final List<ViewChange> changes;
    private final List<Action> actions;
    private List<ViewChange> pendingChanges;
    private List<Action> pendingActions;
    // the number of path steps matched above the nodes this state is for
    private final int depth;
    /**
     * Null only for the empty state; create starts at 0.
     */
    private Integer version;

    ViewState(List<ViewChange> changes, List<Action> actions, List<ViewChange> pendingChanges,
              List<Action> pendingActions, int depth, Integer version) {
        this.changes = changes;
        this.actions = actions;
        this.pendingChanges = pendingChanges;
        this.pendingActions = pendingActions;
        this.depth = depth;
        this.version = version;
    }

    /** No changes and no actions. */
    public static ViewState empty() {
        return new ViewState(Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(),
                Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(), 0, null);
    }

    /** The holder of the current layouts, at version 0 until the first update. */
    public static ViewState create() {
        return new ViewState(Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(),
                Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(), 0, 0);
    }

    /**
     * Locked because update reassigns the pending lists.
     */
    public synchronized boolean isEmpty() {
        return changes.isEmpty() && actions.isEmpty() && pendingChanges.isEmpty() && pendingActions.isEmpty();
    }

    /** The changes applied to this node's view. */
    public List<ViewChange> getChanges() {
        return changes;
    }

    public List<Action> getActions() {
        return actions;
    }

    public synchronized Integer getVersion() {
        return version;
    }

    /** The version of the layouts now held. */
    public Integer currentId() {
        return getVersion();
    }

    /** Replaces the layouts and moves to the next version. */
    public void update(List<?> layouts) {
        // Built outside the lock; only the swap below needs it.
        List<ViewChange> newChanges = new ArrayList<ViewChange>();
        List<Action> newActions = new ArrayList<Action>();
        if (layouts != null) {
            for (Object layout : layouts) {
                try {
                    JSONObject json = layoutJson(layout);
                    // A layout that is neither a NamedId nor a JSONObject is skipped.
                    if (json == null) {
                        continue;
                    }
                    // Every change and action of one layout shares this path.
                    List<Comparison> path = Comparison.listFromJson(json.optJSONArray(""));
                    JSONArray changeArray = json.optJSONArray("");
                    for (int i = 0; changeArray != null && i < changeArray.length(); i++) {
                        newChanges.add(ViewChange.fromJson(path, changeArray.getJSONObject(i)));
                    }
                    JSONArray actionArray = json.optJSONArray("");
                    for (int i = 0; actionArray != null && i < actionArray.length(); i++) {
                        newActions.add(Action.fromJson(path, actionArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // A bad layout is logged and the loop goes on; entries it added before the
                    // failure stay.
                    Log.warn(TAG, "", e);
                }
            }
        }
        synchronized (this) {
            pendingChanges = newChanges;
            pendingActions = newActions;
            // From empty, null becomes 1; from create, 0 becomes 1, then it counts up. The changes
            // and actions lists are left as they were.
            version = version == null ? 1 : version + 1;
        }
    }

    private static JSONObject layoutJson(Object layout) throws JSONException {
        if (layout instanceof NamedId) {
            return ((NamedId) layout).toJson();
        }
        if (layout instanceof JSONObject) {
            return (JSONObject) layout;
        }
        return null;
    }

    private boolean reaches(List<Comparison> path, Comparison step) {
        // True when the path is longer than depth and its step at index depth equals the given
        // step. For example, at depth 1, path [A, B, C] reaches step B.
        return path.size() > depth && path.get(depth).equals(step);
    }

    /**
     * The state of the node at the given step below this one. The changes that end at that node are set on
     * its view through the binding (none when the binding is null, as for a screen); the others stay
     * pending for the nodes below.
     */
    public ViewState resolve(Comparison step, ViewBinding binding) {
        List<ViewChange> targetChanges;
        List<Action> targetActions;
        Integer currentVersion;
        // Takes the lists and version together, then works without the lock, so binding.apply
        // never runs while the lock is held.
        synchronized (this) {
            targetChanges = pendingChanges;
            targetActions = pendingActions;
            currentVersion = version;
        }
        List<ViewChange> applied = new ArrayList<ViewChange>();
        List<ViewChange> below = new ArrayList<ViewChange>();
        for (ViewChange change : targetChanges) {
            // Entries on another branch are left out of the child's state.
            if (!reaches(change.getPath(), step)) {
                continue;
            }
            // Example: from a root at depth 0, path [A, B] resolved at step A has size 2 > 1, so
            // it goes below. The child at depth 1, resolving B, finds size 2 not > 2, so the
            // change applies there.
            if (change.getPath().size() > depth + 1) {
                below.add(change);
            } else if (binding != null && binding.apply(change)) {
                applied.add(change);
            }
        }
        List<Action> own = new ArrayList<Action>();
        List<Action> belowActions = new ArrayList<Action>();
        for (Action action : targetActions) {
            if (!reaches(action.getPath(), step)) {
                continue;
            }
            // Actions split the same way, but those that end here are kept without any binding.
            if (action.getPath().size() > depth + 1) {
                belowActions.add(action);
            } else {
                own.add(action);
            }
        }
        // The child is one level deeper and carries the parent's version; its lists are new, so a
        // later update of the parent does not reach it.
        return new ViewState(applied, own, below, belowActions, depth + 1, currentVersion);
    }
}
