/*
 * Keeps a weak map from each tracked view to its ViewInfo node, so an entry lasts only while its
 * view is otherwise reachable. createNode either reuses and re-parents an existing node or builds
 * the right kind of node, adds an attach-state listener and refreshes it. onMethodHooked forwards
 * property-setter reports to the node of that view. The binding registry, dispatcher and event bus
 * are kept for nodes to read through the getters, and the PagerTracker is created here with this
 * config.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the nodes of tracked views, one per view: a pager gets a pager node, an adapter view a node that
 * follows its adapter, any other view a plain node. It hands the calls of property setters to the node of
 * the view, and owns the pager tracking.
 */
public class HookConfig {
    // Guard flag: always false.
    static boolean lenientHelperMode;

    private final BindingRegistry bindingRegistry;
    private final UiDispatcher uiDispatcher;
    private final EventBus eventBus;
    private final Map<View, ViewInfo> nodes = new WeakHashMap<View, ViewInfo>();
    private final PagerTracker hooks;

    public HookConfig(ClassLoader classLoader, BindingRegistry bindingRegistry, UiDispatcher hookFactory, EventBus eventBus, RuntimeContext runtimeContext) {
        this.bindingRegistry = bindingRegistry;
        this.uiDispatcher = hookFactory;
        this.eventBus = eventBus;
        this.hooks = new PagerTracker(this, classLoader, runtimeContext);
    }

    BindingRegistry getBindingRegistry() {
        return bindingRegistry;
    }

    UiDispatcher getUiDispatcher() {
        return uiDispatcher;
    }

    EventBus getEventBus() {
        return eventBus;
    }

    /** The pager tracking. */
    PagerTracker getHooks() {
        return hooks;
    }

    boolean canTrack(View view) {
        // Any non-null view can be tracked.
        return view != null;
    }

    /**
     * The node of the view, made and filled with its children the first time; later it is moved under
     * the given owner and index and its children are linked again.
     */
    ViewInfo createNode(View view, ParentNode owner, int index) {
        ViewInfo node = nodes.get(view);
        if (node != null) {
            // A known view keeps its node and its attach listener; only its place in the tree and
            // its children's links change, so no second listener is added.
            node.rebind(owner, index);
            node.relinkChildren();
        } else {
            // The pager check comes before the AdapterView check, so a view that passes both
            // becomes a pager node.
            if (PagerTracker.isSupportedView(view)) {
                hooks.trackView(view);
                node = new ViewChildScanner(view, owner, index, this);
            } else if (view instanceof AdapterView) {
                node = new AdapterViewNode(view, owner, index, this);
            } else {
                node = new ViewTracker(view, owner, index, this);
            }
            // The node is stored before refresh runs, so if refresh reaches createNode for this
            // view again it finds this node instead of building another.
            nodes.put(view, node);
            view.addOnAttachStateChangeListener(new ViewRemovalHandler(uiDispatcher, node));
            node.refresh();
        }
        // This runs for new and reused nodes alike, so a page that moved is recorded again at its
        // new index.
        if (owner instanceof ViewChildScanner) {
            // a page of a pager, seen at its position
            hooks.recordItem(view, index);
        }
        return node;
    }

    /** The app set a property of the view: the view's node hears of it. */
    void onMethodHooked(View view, BindingFactory<?, ?, ?> binding, Method method) {
        ViewInfo node = nodes.get(view);
        // A view that never went through createNode has no node, and its setter calls are ignored.
        if (node != null) {
            node.onMethodHooked(binding, method);
        }
    }
}
