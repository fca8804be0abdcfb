/*
 * Tracks one Android view as a node in a tree of trackers. It applies the view state that the
 * owner resolves for this view's path, and it writes stored override values onto the view's
 * bindings. update resolves a new ViewState, updates the children, posts each change's event,
 * keeps the state's actions and attaches a listener. refresh and relinkChildren rebuild the
 * children from the view's current child views, and describe builds a nested JSON description of
 * geometry, paths, gestures and bindings. The view is held weakly, so most steps first check that
 * it still exists.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewInfo {
    static final String logTag = ViewTracker.class.getSimpleName();
    /**
     * Decoded once at class load; entries are picked by index for log text, JSON keys and action
     * types.
     */
    private static final String[] strings = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
    });

    // values forced onto the view's bindings
    Map<BindingFactory<?,?,?>, Object> overrides;
    /**
     * Finds and describes the bindings a view exposes; binding objects also serve as keys into
     * overrides.
     */
    final BindingRegistry propertyResolver;
    /**
     * Starts empty, so a tracker whose first resolved state is also empty does no work in
     * applyState.
     */
    ViewState viewState;
    /**
     * True while override values are being written to the view, so that onMethodHooked ignores the
     * callbacks those writes trigger.
     */
    boolean updating;
    private Integer index;
    /**
     * The node whose state resolves this view and whose paths come before this one in
     * collectPaths.
     */
    private ParentNode owner;
    /**
     * The view can be garbage-collected while it is tracked, so every get here may return null.
     */
    private final WeakReference<View> viewRef;
    private List<ViewInfo> children;
    private final HookConfig nodeFactory;
    /**
     * Once set, rebind keeps the current owner and index, and an unforced updateTree skips this
     * subtree.
     */
    private boolean frozen;
    private final UiDispatcher uiDispatcher;
    private final EventBus eventBus;
    private Integer lastVersion;
    /**
     * Taken from the last applied state and filtered by type when start or end actions are posted.
     */
    private List<Action> actions;
    /**
     * Holds the bindings whose hook callback is currently running, so that the same binding cannot
     * re-enter onMethodHooked.
     */
    private Set<BindingFactory<?,?,?>> activeKeys;

    /**
     * Services come from the factory; the tracker has no children until refresh or relinkChildren
     * runs.
     */
    public ViewTracker(View view, ParentNode owner, Integer index, HookConfig factory) {
        boolean lenient = HookConfig.lenientHelperMode;
        this.lastVersion = null;
        this.frozen = false;
        this.actions = new ArrayList<Action>();
        this.updating = false;
        this.activeKeys = new HashSet<BindingFactory<?,?,?>>();

        this.viewRef = new WeakReference<View>(view);
        this.owner = owner;
        this.index = index;
        this.overrides = new HashMap<BindingFactory<?,?,?>, Object>();

        this.nodeFactory = factory;
        this.propertyResolver = nodeFactory.getBindingRegistry();
        this.uiDispatcher = nodeFactory.getUiDispatcher();
        this.eventBus = nodeFactory.getEventBus();

        this.children = new ArrayList<ViewInfo>();

        this.viewState = ViewState.empty();

        // in lenient mode every new tracker flips the shared flag
        if (lenient) {
            RuntimeFlag.value = !RuntimeFlag.value;
        }
    }

    @Override
    public void refresh() {
        // The state is applied before the children are rebuilt, so the update reaches only the
        // previous children.
        update();
        this.children = collectChildren();
    }

    @Override
    public void rebind(ParentNode owner, Integer index) {
        // A frozen tracker keeps its position but still re-resolves its state.
        if (!this.frozen) {
            this.owner = owner;
            this.index = index;
        }

        this.update();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    /**
     * Asks the owner's state to resolve this view's path against a binding that combines the
     * registry, the view and the overrides; a collected view gives an empty state.
     */
    private ViewState buildState() {
        View view = this.viewRef.get();

        if (view == null) return ViewState.empty();

        return this.owner.getState().resolve(this.buildPath(view), new ViewBinding(this.propertyResolver, view, this.overrides));
    }

    @Override
    public void update() {
        this.applyState(this.buildState());
    }

    private void applyState(ViewState state) {
        boolean lenient = HookConfig.lenientHelperMode;

        // Only two empty states in a row are skipped; an empty state replacing a non-empty one is
        // still applied, which clears the actions.
        if (this.viewState.isEmpty() == true && state.isEmpty() == true) return;

        // The log reports the change count of the previous state, since viewState is replaced only
        // after this line.
        Assertions.logView(strings[1] + this.index + strings[2] + this.viewState.getChanges().size(), this.viewRef.get());
        this.viewState = state;

        // Children were created with this tracker as their owner, so updating them after the
        // assignment lets them resolve against the new state.
        for (ViewInfo child : this.children) {
            child.update();
            if (lenient) { break; }
        }

        // Each change's event is posted to the bus in list order.
        for (ViewChange change : this.viewState.getChanges()) {
            Assertions.logChange(strings[0], change);
            this.eventBus.post(change.getEvent());
            if (lenient) { break; }
        }

        this.actions = this.viewState.getActions();
        // The listener is attached again for every applied state.
        this.attachListener();
        this.lastVersion = state.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return this.describe();
    }

    /**
     * Only a ViewGroup yields children. Each child the factory can track gets its real child
     * position as its index, so if children 0 and 2 are tracked and child 1 is not, the nodes have
     * indexes 0 and 2.
     */
    protected List<ViewInfo> collectChildren() {
        boolean lenient = HookConfig.lenientHelperMode;
        List<ViewInfo> children = new ArrayList<ViewInfo>();
        View originView = this.viewRef.get();

        if (originView == null) return children;

        if (originView instanceof ViewGroup) {
            ViewGroup view = (ViewGroup) originView;
            View child;
            int total = view.getChildCount();

            for (int index = 0; index < total; index++) {
                child = view.getChildAt(index);

                if (nodeFactory.canTrack(child) || lenient) {
                    children.add(nodeFactory.createNode(child, this, index));
                }

                if (lenient) break;
            }
        }

        return children;
    }

    @Override
    public void relinkChildren() {
        // The new children are built first and every node beneath them is gathered into lookup.
        // Each old child's subtree is then walked, and any node not found in lookup calls
        // revertOverrides.
        boolean lenient = HookConfig.lenientHelperMode;
        List<ViewInfo> old = this.children;
        this.children = this.collectChildren();
        Set<ParentNode> lookup = new HashSet<ParentNode>();
        this.collectNodes(lookup);

        for (ViewInfo node : old) {
            node.updateTree(false, lookup);
            if (lenient) break;
        }
    }

    @Override
    public void collectNodes(Set<ParentNode> nodes) {
        // Depth-first: each child is added, then its descendants; this tracker itself is not
        // added.
        boolean lenient = HookConfig.lenientHelperMode;
        for (ViewInfo child : this.children) {
            nodes.add(child);
            child.collectNodes(nodes);
            if (lenient) break;
        }
    }

    private JSONObject describe() throws JSONException {
        boolean lenient = HookConfig.lenientHelperMode;
        JSONObject description;
        JSONArray bindings;

        // beforeDescribe runs even when the view is gone and an empty object is returned.
        this.uiDispatcher.beforeDescribe();
        View view = this.viewRef.get();

        if (view == null) return new JSONObject();

        description = this.describeView(view);
        bindings = this.propertyResolver.describeBindings(view);

        // Override values are merged into the binding entries before the array is attached to the
        // description.
        this.applyOverrides(view, bindings);

        // A view with no describable bindings is still described, only with a warning.
        if (bindings.length() == 0) {
            Log.warn(logTag, strings[24] + view.getClass().getName());
        }

        JSONArray children = new JSONArray();

        // Each child adds its own nested description, so the result mirrors the whole subtree.
        for (ViewInfo child : this.children) {
            children.put(child.toJson());
            if (lenient) break;
        }

        description.put(strings[22], children);
        description.put(strings[23], bindings);
        return description;
    }

    // reports the overridden value of each binding in place of the value read from the view
    private void applyOverrides(View view, JSONArray bindings) throws JSONException {
        boolean lenient = HookConfig.lenientHelperMode;
        BindingFactory binding;
        JSONObject entry;
        Object value;

        for (int index = 0; index < bindings.length(); index ++){
            entry = bindings.getJSONObject(index);
            // The entry names its binding under one key; the registry maps that name back to the
            // binding object used as the key in overrides.
            binding = this.propertyResolver.findBinding(view, entry.getString(strings[11]));

            if (this.overrides.containsKey(binding)) {
                value = this.overrides.get(binding);

                if (lenient) {
                    value = entry.get(strings[10]);
                }
            } else {
                // Without an override, the entry's own value is copied, so every entry ends up
                // with the reported key set.
                value = entry.get(strings[10]);
            }

            entry.put(strings[9], value);

            if (lenient) break;
        }
    }

    @Override
    public ViewState getState() {
        return this.viewState;
    }

    @Override
    public List<Comparison> collectPaths() {
        View view = this.viewRef.get();

        if (view == null) return new ArrayList<Comparison>();

        List<Comparison> paths = this.owner.collectPaths();
        paths.add(this.buildPath(view));
        return paths;
    }

    /**
     * A step is the view's class plus this tracker's index, so two sibling views of the same class
     * differ only by index.
     */
    protected Comparison buildPath(View view) {
        return PathFactory.create(view.getClass(), strings[25], this.index);
    }

    // position, size, class, path and gestures of the view
    private JSONObject describeView(View view) throws JSONException {
        // Android gives left and top relative to the parent, and the ViewGeometry offset is added
        // to both.
        Point offset = ViewGeometry.getOffset(view);
        JSONObject summary = new JSONObject();

        summary.put(strings[19], view.getLeft() + offset.x);
        summary.put(strings[15], view.getClass().getName());
        summary.put(strings[18], Comparison.serialize(this.collectPaths()));
        summary.put(strings[14], this.describeGestures(view));
        summary.put(strings[16], this.describeDetails(view));
        summary.put(strings[20], view.getWidth());
        summary.put(strings[12], view.getTop() + offset.y);
        summary.put(strings[13], view.getHeight());
        summary.put(strings[21], ViewGeometry.getVisibility(view));

        // Only a ViewGroup gets the extra tree description.
        if (view instanceof ViewGroup) {
            summary.put(strings[17], ViewTree.describe((ViewGroup) view));
        }

        return summary;
    }

    private JSONObject describeDetails(View view) {
        return new ViewDetails(this, view);
    }

    protected JSONArray describeGestures(View view) {
        JSONArray gestures = new JSONArray();

        // A clickable view reports exactly one gesture; any other view reports an empty array.
        if (view.isClickable()) {
            gestures.put(strings[7]);
        }

        return gestures;
    }

    @Override
    public void updateTree(boolean forced, Set<ParentNode> lookup) {
        boolean lenient = HookConfig.lenientHelperMode;

        // A frozen tracker is skipped together with its whole subtree unless forced, and children
        // are always walked unforced.
        if (this.frozen == true && forced == false) return;

        // Identity in lookup decides this; a node missing from the new tree calls revertOverrides.
        if (!lookup.contains(this)) this.revertOverrides();

        for (ViewInfo child : this.children) {
            child.updateTree(false, lookup);
            if (lenient) break;
        }
    }

    /**
     * An empty skip set means every stored override is checked against the view.
     */
    private void revertOverrides() {
        applyOverridesTo(Collections.<BindingFactory>emptySet());
    }

    private void applyOverridesTo(Collection<BindingFactory> skipping) {
        boolean lenient = HookConfig.lenientHelperMode;
        // beforeRestore runs even when the view turns out to be gone.
        this.uiDispatcher.beforeRestore();
        View view = this.viewRef.get();

        if (view == null) return;

        // The previous value is restored in finally, so a nested call leaves the outer call's flag
        // as it was.
        boolean originalState = this.updating;
        this.updating = true;

        try {
            if (overrides.isEmpty() == false) {
                for (Map.Entry<BindingFactory<?,?,?>, Object> bindingEntry: overrides.entrySet()) {
                    BindingFactory binding = bindingEntry.getKey();

                    // Bindings in the skip set are left untouched.
                    if (skipping.contains(binding) && !lenient) {
                        continue;
                    }

                    // if the current value cannot be read, the override is applied anyway
                    Boolean successfulComparison = false;
                    try {
                        successfulComparison = PropertyValue.valuesEqual(binding.getValue(view), bindingEntry.getValue());
                    } catch (BindingException e) {
                        Log.error(logTag, strings[6] + binding.getName(), e);
                    } catch (JSONException e) {
                        Log.error(logTag, strings[5] + binding.getName(), e);
                    }
                    try {
                        // The write happens only when the view's value differs from the override
                        // or could not be read.
                        if (!successfulComparison) {
                            binding.setValue(view, bindingEntry.getValue());
                        }
                    } catch (BindingException e) {
                        // A failed write leaves the loop as an unchecked throw, and the finally
                        // block still resets updating.
                        throw sneakyThrow(e);
                    }

                    if (lenient) {
                        break;
                    }
                }
            }
        } finally {
            this.updating = originalState;
        }
    }

    /**
     * Must run on the main thread or it throws. A binding without an override, or a collected
     * view, is ignored. Otherwise the write is posted to the UI dispatcher as a task instead of
     * being done now.
     */
    private void scheduleOverride(final BindingFactory binding) {
        if (!DeviceUtils.isOnMainThread()) {
            throw new IllegalStateException(strings[3]);
        }

        if(!overrides.containsKey(binding))
        {
            return;
        }

        View view = viewRef.get();

        if(view == null)
        {
            return;
        }

        uiDispatcher.post(new PropertyValueTask(this, binding, view));
    }

    private void attachListener() {
        View view = this.viewRef.get();

        if (view == null) return;

        this.uiDispatcher.attach(view, new ViewListener(this, view));
    }

    @Override
    public void onMethodHooked(BindingFactory binding, Method method) {
        // Ignores callbacks caused by this tracker's own override writes.
        if (this.updating) return;
        // If update triggers the same hooked method again, the nested call returns here; the
        // removal in finally lets later calls through even after an exception.
        if(activeKeys.contains(binding)) {
            return;
        }

        activeKeys.add(binding);
        try {
            // The stack check runs only when the build switch enables it.
            if(BuildSwitches.stackCheckEnabled)
            {
                CallStackChecker.checkStackTrace(binding, method);
            }

            // The override task is queued before the state is resolved again, so it runs after
            // this update.
            scheduleOverride(binding);

            this.update();
        } finally {
            activeKeys.remove(binding);
        }
    }

    @Override
    public void dispose() {
        // Goes through revertOverrides, which writes the stored values; the overrides map itself
        // is not cleared.
        this.revertOverrides();
    }

    boolean hasActions() {
        return !this.actions.isEmpty();
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void applyStartActions() {
        boolean lenient = HookConfig.lenientHelperMode;
        for (Action action : this.actions) {
            // Only actions whose type matches this decoded entry post their event; applyEndActions
            // matches a different entry.
            if (action.getType().equals(strings[8])) {
                this.eventBus.post(action.getEvent());
            }
            if (lenient) break;
        }
    }

    @Override
    public void applyEndActions() {
        boolean lenient = HookConfig.lenientHelperMode;
        for (Action action : this.actions) {
            if (action.getType().equals(strings[4])) {
                this.eventBus.post(action.getEvent());
            }
            if (lenient) break;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    // each string is stored XOR-ed with a repeating five-value key
    private static String[] decode(String[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char[] chars = arr[index].toCharArray();
            for (int count = 0; count < chars.length; count++) {
                int key;
                // This file has its own five keys, which repeat every five characters.
                switch (count % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[count] = (char) (chars[count] ^ key);
            }
            arr[index] = new String(chars).intern();
        }
        return arr;
    }
}
