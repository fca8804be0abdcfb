/*
 * Keeps view metadata for the app's screens and links it to the dashboard. For each activity,
 * fragment or other object, it lazily builds and caches both a TrackedView and a ScreenList of
 * comparisons in KeyedCaches; getAllViews and the JSON methods read from those caches. Most
 * methods must run on the dispatcher's thread, which checkThread enforces. Work that may arrive
 * from elsewhere is posted or scheduled on the dispatcher as tasks. The DashboardSender queue
 * carries outgoing events and is flushed after each batch of changes. The DataStore is told to
 * release an owner's screens when that owner stops or is destroyed.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenTracker
{
    static final String TAG = ScreenTracker.class.getSimpleName();

    // Guard value: always 0.
    static int guardFlag;

    /**
     * Fixed at class load, and each entry is used at one place below. Entries 0 to 2 go to
     * Comparisons for the activity, fragment and object screens. Entry 3 goes to the error log in
     * applyRemoteConfig, and entries 4 and 5 are keys read from that method's JSON.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    final UiDispatcher dispatcher;

    private BindingRegistry hub;
    private final EventBus observer;
    ContextProvider contextProvider;
    final DataStore controller;
    ListenerRegistry listenerRegistry;
    final HookConfig hookManager;
    final DashboardSender eventQueue;
    final boolean filterEnabled;

    /**
     * Each cache holds both kinds of value per key: the TrackedView through getValue/putValue and
     * the screen list through getValues/putValues.
     */
    private final KeyedCache<Activity> activityViews = new KeyedCache<Activity>(true);
    final KeyedCache<Object> objectViews = new KeyedCache<Object>(true);
    KeyedCache<FragmentHandle> fragmentViews = new KeyedCache<FragmentHandle>(false);
    /**
     * Maps each recorded object to whether its activity passed the filter. The weak keys let an
     * object be garbage-collected without an explicit removal here.
     */
    final Map<Object, Boolean> trackedStates = new WeakHashMap<Object, Boolean>();

    /**
     * Shared id source for every TrackedView built here, and for the window id that
     * applyRemoteConfig captures.
     */
    ViewState idGenerator = ViewState.create();

    /**
     * Registers every binding group on the hub, some with the app's resources or the context
     * provider. It is called once, from the constructor, after the hook config is attached.
     */
    private static void setupModules(BindingRegistry hub, ContextProvider contextProvider)
    {
        Resources resources = contextProvider.getResources();
        ResourceBindings.register(hub, resources);
        ResourceContextBindings.register(hub, resources, contextProvider);
        ViewBindings.register(hub);
        TextBindings.register(hub);
        ImageBindings.register(hub);
        AutoCompleteBindings.register(hub);
        PropertyRegistrar.register(hub);
        ButtonBindings.register(hub);
        WebBindings.register(hub);
        DrawableBindings.register(hub);
        AnimationBindings.register(hub);
        ProviderBindings.register(hub, contextProvider);
    }

    // With the filter enabled, only activities that pass it are tracked
    final boolean isActivityTracked(Activity activity)
    {
        return !filterEnabled || DeviceUtils.isExplicitlyEnabled(activity);
    }

    public ScreenTracker(ClassLoader classLoader,
                        SessionManager sessionManager,
                        MessageRouter messageRouter,
                        RuntimeContext runtimeContext,
                        final DataStore dataStore,
                        final UiDispatcher dispatcher,
                        final ContextProvider defaultContextProvider,
                        boolean filterEnabled)
    {
        this.dispatcher = dispatcher;
        contextProvider = defaultContextProvider;
        controller = dataStore;
        // The registry is built and given its listener before anything else; SdkManager later
        // hands this same registry to its lifecycle callbacks.
        listenerRegistry = new ListenerRegistry(dispatcher, runtimeContext);
        { listenerRegistry.addListener(new RegistryListener(this)); }
        hub = new BindingRegistry();
        observer = new EventBus(this);
        // The hook config takes the hub and the event bus, so both are built before it.
        hookManager = new HookConfig(classLoader, hub, dispatcher, observer, runtimeContext);
        this.filterEnabled = filterEnabled;

        // Attached before setupModules, so the hook config is already on the hub when the binding
        // groups register.
        hub.attach(hookManager);

        setupModules(hub, defaultContextProvider);
        // Built after the bindings; it must exist before the context provider is handed it below.
        eventQueue = new DashboardSender(this, messageRouter, runtimeContext.getSettings(), dispatcher);

        if (sessionManager != null)
        {
            sessionManager.addListener(new PreviewSessionListener(this));
        }

        if (messageRouter != null)
        {
            messageRouter.setHandler(new MessageHandler(this));
        }

        defaultContextProvider.setTracker(eventQueue);

        // With an override in the store, tracking starts off. The change is posted, so it takes
        // effect later on the dispatcher.
        if (dataStore.getOverride() != null)
        {
            setTrackingEnabled(false);
        }

        dataStore.a(new ExperimentListener(this));

        // Checked once, at construction; these two listeners are added only if HookController
        // reports running at that moment.
        if (HookController.isRunning())
        {
            if (sessionManager != null)
            {
                sessionManager.addListener(new RunningSessionListener(this));
            }

            hookManager.getHooks().addListener(new ItemChangeListener(this));
        }
    }

    final void setTrackingEnabled(final boolean enable)
    {
        // Posting keeps the change on the dispatcher, and the call returns before the
        // LayoutApplyTask runs.
        dispatcher.post(new LayoutApplyTask(this, enable));
    }

    public JSONArray toJsonForActivity(Activity activity)
    {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        final JSONArray array = new JSONArray();

        // An activity that fails the filter yields an empty array. Otherwise the activity's view
        // comes first, followed by every cached fragment view, whichever activity hosts it.
        if (isActivityTracked(activity))
        {
            array.put(getActivityView(activity).toJson());
            for (TrackedView fragmentView : fragmentViews.getAllValues())
            {
                array.put(fragmentView.toJson());
            }
        }
        return array;
    }

    public List<Object> getFragmentObjects()
    {
        final List<Object> result = new ArrayList<Object>();
        for (FragmentHandle fragment : fragmentViews.getKeys())
        {
            result.add(fragment.getFragment());
        }
        return result;
    }

    /*********************************************************************************
     * Get/create view metadata
     ********************************************************************************/
    final List<Comparison> getActivityScreens(Activity activity)
    {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        // The first call builds a ScreenList with one Comparison and caches it. Later calls return
        // that same list object, so a change made to it is seen by every caller.
        List<Comparison> screens = activityViews.getValues(activity);
        if (screens != null)
        {
            return screens;
        }
        else
        {
            screens = new ScreenList(Comparisons.create(STRINGS[0], activity.getClass(), null));
            activityViews.putValues(activity, screens);
            return screens;
        }
    }

    final List<Comparison> getFragmentScreens(Activity activity, FragmentHandle fragment)
    {
        dispatcher.checkThread();
        // The cache is keyed by the fragment handle alone, so the host activity's class is fixed
        // by the first call for that fragment.
        List<Comparison> screens = fragmentViews.getValues(fragment);
        if (screens != null)
        {
            return screens;
        }
        else
        {
            screens = new ScreenList(Comparisons.create(STRINGS[1], fragment.getFragment().getClass(), activity.getClass()));
            fragmentViews.putValues(fragment, screens);
            return screens;
        }
    }

    final List<Comparison> getObjectScreens(Object object, Integer windowId)
    {
        dispatcher.checkThread();
        // The window id of the first call is kept in the cached list; ids passed on later calls
        // are ignored.
        List<Comparison> screens = objectViews.getValues(object);
        if (screens != null)
        {
            return screens;
        }
        else
        {
            screens = new ScreenList(Comparisons.createForWindow(STRINGS[2], object.getClass(), null, windowId));
            objectViews.putValues(object, screens);
            return screens;
        }
    }

    final List<TrackedView> getAllViews()
    {
        // A fresh list, so callers may change it freely; its order is activity views, then
        // fragment views, then object views.
        final ArrayList<TrackedView> allViews = new ArrayList<TrackedView>();
        allViews.addAll(activityViews.getAllValues());
        allViews.addAll(fragmentViews.getAllValues());
        allViews.addAll(objectViews.getAllValues());
        return allViews;
    }

    /*********************************************************************************
     * Get/create view objects
     ********************************************************************************/
    final TrackedView getActivityView(Activity activity)
    {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        // The same build-once-and-cache pattern as the screen lists; a new view is built with the
        // shared id generator and the hook config.
        TrackedView view = activityViews.getValue(activity);
        if (view != null)
        {
            return view;
        }
        view = TrackedView.forActivity(activity, idGenerator, hookManager);
        activityViews.putValue(activity, view);
        return view;
    }

    final TrackedView getFragmentView(Activity activity, FragmentHandle fragment, View rootView)
    {
        dispatcher.checkThread();
        TrackedView view = fragmentViews.getValue(fragment);
        if (view != null)
        {
            return view;
        }
        // rootView matters only when the view is first built; once a view is cached, the argument
        // is ignored. getObjectView behaves the same way with root and windowId.
        view = TrackedView.forFragment(fragment, activity, rootView, idGenerator, hookManager);
        fragmentViews.putValue(fragment, view);
        return view;
    }

    final TrackedView getObjectView(Object object, View root, Integer windowId)
    {
        dispatcher.checkThread();
        TrackedView view = objectViews.getValue(object);
        if (view != null)
        {
            return view;
        }
        view = TrackedView.forObject(object, root, windowId, idGenerator, hookManager);
        objectViews.putValue(object, view);
        return view;
    }

    final void scheduleRefresh()
    {
        dispatcher.schedule(new RefreshTask(this));
    }

    final void applyRemoteConfig(final Activity activity, final JSONObject json)
    {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        // The label is set before the visits are parsed, so it changes even when parsing fails.
        eventQueue.setLabel(json.optString(STRINGS[5]));
        try
        {
            final List<Visit> visits = Visit.listFromJson(json.getJSONArray(STRINGS[4]));
            // The current id is read now, before resolving starts, and handed to the callback
            // together with the visits.
            final Integer windowAddress = idGenerator.currentId();
            contextProvider.resolve(visits, new BindingsCallback(this, windowAddress, visits));
        }
        catch (JSONException e)
        {
            // A missing or unreadable visits array is logged, and no resolve is requested.
            Log.logException(TAG, STRINGS[3], e);
        }
        // Runs on both paths, whether or not the config parsed.
        eventQueue.flush();
    }

    final void forwardEvent(final JSONObject eventJson)
    {
        eventQueue.send(eventJson);
    }

    final void attachListeners(final TrackedView view, final View rootView)
    {
        dispatcher.checkThread();
        final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
        // A root without a tree observer gets no listeners, but the view is still updated and the
        // queue still flushed. Each call that reaches here adds a new pair of listeners.
        if (treeObserver != null)
        {
            treeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            treeObserver.addOnScrollChangedListener(new ScrollSyncListener(this));
        }
        if (view != null)
        {
            // A null view means only the listeners are attached; otherwise the view is updated
            // from the shared id generator.
            view.update(idGenerator);
        }
        eventQueue.flush();
    }

    final void onAppResumed()
    {
        // The dispatcher resumes first; tracking is then turned back on by a posted task.
        dispatcher.resume();
        setTrackingEnabled(true);
    }

    final void flushEvents()
    {
        eventQueue.flush();
    }

    /*********************************************************************************
     * Foreground listeners
     ********************************************************************************/
    final void onActivityStarted(final Activity activity)
    {
        // The dispatcher learns of the activity before the reload task is posted.
        dispatcher.onActivityStarted(activity);
        dispatcher.post(new ReloadTask(this));
    }

    final void onActivityStopped(final Activity activity)
    {
        // Only screens already cached are released. A stop never creates entries, and this method
        // does not check the thread.
        final List<Comparison> viewScreens = activityViews.getValues(activity);
        if (viewScreens != null)
        {
            controller.releaseScreens(viewScreens);
        }
    }

    final void onActivityPaused(final Activity activity)
    {
        dispatcher.onActivityPaused(activity);
    }

    final void recordActivityState(final Object object, final Activity activity)
    {
        // Stores the filter result for the object as it stands at the time of the call.
        trackedStates.put(object, isActivityTracked(activity));
    }

    final void onFragmentViewReady(final FragmentHandle fragment, final View fragmentRoot)
    {
        dispatcher.post(new FragmentViewTask(this, fragment, fragmentRoot));
    }

    final void onFragmentDestroyed(final FragmentHandle fragment)
    {
        // Screens are released at once; the remaining cleanup runs later, in the posted
        // FragmentDestroyTask.
        final List<Comparison> viewScreens = fragmentViews.getValues(fragment);
        if (viewScreens != null)
        {
            controller.releaseScreens(viewScreens);
        }
        dispatcher.post(new FragmentDestroyTask(this, fragment));
    }

    private void onObjectStopped(final Object object)
    {
        final List<Comparison> viewScreens = objectViews.getValues(object);
        if (viewScreens != null)
        {
            controller.updateScreens(viewScreens);
        }
    }

    final void onObjectReady(final Object object, final View root, final Integer windowId)
    {
        // Nothing is built here; the work is scheduled on the dispatcher as an ObjectViewTask.
        dispatcher.schedule(new ObjectViewTask(this, object, root, windowId));
    }

    private void onObjectDestroyed(final Object object)
    {
        final List<Comparison> viewScreens = objectViews.getValues(object);
        if (viewScreens != null)
        {
            controller.releaseScreens(viewScreens);
        }
    }

    // Decodes a string constant XOR-ed with a rotating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal results share one pooled String instance.
        return new String(chars).intern();
    }
}
