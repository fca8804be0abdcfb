/*
 * Checks screen tracking end to end. start assembles an engine from a DataStore, a MessageRouter
 * and an upload queue that logs screens, then runs ManagerInitTask to get the SdkManager. That
 * manager's dispatcher and viewTracker follow activities and fragments. Tests drive Robolectric
 * lifecycles, let background work catch up with settle, and then read the logged screens, the
 * tracked views' JSON or the frames a DashboardStub captured. Apptimize.engine is static, so
 * tearDown clears it and stops the router and any dashboard after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DashboardStub;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {
    /**
     * Timeout in milliseconds handed to the dashboard stub.
     */
    private static final long WAIT = 10000;

    /** The store's upload queue, keeping the screens reported to it (shown or released) in order. */
    static class Uploads extends EventUploader {
        final List<String> screens = new ArrayList<>();

        Uploads(RuntimeContext runtime) {
            super(runtime);
        }

        @Override
        void addScreens(List<Comparison> list, boolean shown) {
            // Only the first comparison's class name is logged, so each call adds one entry such
            // as "shown android.app.Activity".
            screens.add((shown ? "shown " : "released ") + list.get(0).getClassName());
            super.addScreens(list, shown);
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A bare view is enough to give the fragment something the tracker can follow.
            return new TextView(getActivity());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private DataStore store;
    private Uploads uploads;
    private MessageRouter router;
    private DashboardStub dashboard;

    // The engine as Apptimize.setup builds it (router to the dashboard, if any), then the SdkManager that
    // ManagerInitTask makes on the main thread over Apptimize.engine
    private SdkManager start(String dashboardUrl, Properties properties) {
        ReportQueue reporter = new ReportQueue();
        RuntimeContext runtime = new RuntimeContext(new Clock(), reporter, new ApptimizeAgent(reporter));
        TaskQueue primary = new TaskQueue(app);
        TaskQueue staged = new TaskQueue(app);
        ApptimizeEngine.initializeSdk(primary, staged, app, runtime);
        WakeCondition lifecycle = new WakeCondition(app);
        SyncCoordinator sync = new SyncCoordinator(new ApiRequester(new RuntimeConfig(), new Random(),
                new AppInfo(app), "key", runtime, new ConnectivityChecker(app)), runtime, "");
        uploads = new Uploads(runtime);
        store = new DataStore(new ConfigManager(primary, runtime, false), uploads, new TargetingEntries(null),
                new EventRecorder(primary, runtime), new AttributeStore(primary, runtime), new FeatureFlags(), new SessionManager(lifecycle),
                new ParticipationHistory(primary, runtime), null, null, null, null, new Lookup(Collections.<String, Object>emptyMap()),
                "1", "device", "user", Collections.<String, Object>emptyMap(), null, primary, staged, null, sync, app,
                runtime, new SdkSettingsHolder(null), true, false, false, false);
        runtime.setStore(store);
        // The router's last flag is true exactly when dashboardUrl is null.
        router = new MessageRouter("key", "device", "name", dashboardUrl, new ApiDuration(200), store,
                new LocalCache(ContextHelper.from(app)), runtime, dashboardUrl == null);
        router.attach(lifecycle);
        Apptimize.engine = new ApptimizeEngine(store, router, runtime, app, "key", primary, staged,
                new ApptimizeOptions(), properties, true);
        AtomicReference<SdkManager> manager = new AtomicReference<>();
        // The task is run directly on the test thread and leaves the manager it builds in the
        // reference.
        new ManagerInitTask(app, app, manager).run();
        return manager.get();
    }

    @After
    public void tearDown() throws Exception {
        Apptimize.engine = null;
        router.stop();
        if (dashboard != null) {
            // Only the dashboard test makes a dashboard; stop waits up to 1000 ms.
            dashboard.stop(1000);
        }
    }

    private static void settle() throws InterruptedException {
        // The short sleep gives background threads time to post to the main looper before it is
        // idled. One call does not promise all work is done, which is why tests loop over settle.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each event reaches the dashboard as {"": event}; the emptied keys leave each event its last entry: the page's
    // metadata its page id, a screenshot its Base64 PNG
    private List<Object> sentEvents() {
        List<Object> values = new ArrayList<>();
        for (JSONObject frame : dashboard.frames()) {
            JSONObject event = frame.optJSONObject("");
            // Frames without an object under the key, or whose event holds nothing under it, are
            // skipped.
            if (event != null && event.opt("") != null) {
                values.add(event.opt(""));
            }
        }
        return values;
    }

    private static int count(List<Object> values, Class<?> type) {
        // Counts values by runtime type: page ids arrive as Integer and screenshots as String, so
        // this tells the two apart.
        int n = 0;
        for (Object value : values) {
            n += type.isInstance(value) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void followsActivityAndReportsItsScreenFromStartToStop() throws Exception {
        // an activity running before the manager is not replayed: DeviceUtils.getCurrentActivity reads by emptied names
        Robolectric.buildActivity(Activity.class).setup();
        SdkManager manager = start(null, new Properties());
        settle();
        assertNull(manager.dispatcher.getCurrentActivity());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        Activity activity = controller.get();
        String name = Activity.class.getName();
        // The screen is reported as shown already at start, before resume.
        assertEquals(Arrays.asList("shown " + name), uploads.screens);
        controller.resume();
        settle();
        // After resume the dispatcher holds the activity, and the tracker has one view: the
        // activity's own.
        assertSame(activity, manager.dispatcher.getCurrentActivity());
        assertEquals(1, manager.viewTracker.toJsonForActivity(activity).length());
        controller.pause().stop();
        settle();
        // Stopping appends a released entry for the same screen after the shown one.
        assertEquals(Arrays.asList("shown " + name, "released " + name), uploads.screens);
    }

    @Test
    public void storeLayoutsReachTrackedViewsOnlyWhileTrackingIsOn() throws Exception {
        SdkManager manager = start(null, new Properties());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ViewState layouts = manager.viewTracker.idGenerator;
        TrackedView view = manager.viewTracker.getActivityView(controller.get());
        // a config whose one rule names a layout; its JSON collapses to one key, so the layout carries no change and
        // the views only take its version
        ExperimentsContainer config = new ExperimentsContainer(1, null, null, null,
                Arrays.asList(new ConfigRule(null, null, new NamedId(5L, "layout"))), null);
        // The generator's id before the config is handled. The loop then allows up to 300 settles
        // for the view's version to move off it.
        Integer before = layouts.currentId();
        store.handle(config, "", "", null);
        for (int i = 0; i < 300 && Equality.areEqual(before, view.getState().getVersion()); i++) {
            settle();
        }
        assertEquals(1, store.k().size());
        // The view's version now matches the generator's current id.
        assertEquals(layouts.currentId(), view.getState().getVersion());

        // in the background tracking is off: the layouts are taken again but the views keep the old ones
        controller.pause().stop();
        settle();
        assertNotEquals(layouts.currentId(), view.getState().getVersion());
        controller.start().resume();
        settle();
        // Back in the foreground, the views catch up with the current layouts again.
        assertEquals(layouts.currentId(), view.getState().getVersion());
    }

    /**
     * This annotation is what lets an activity be tracked when the filter is on.
     */
    @ApptimizeExplicitlyEnabled
    public static class Marked extends Activity {
    }

    @Test
    public void filterTracksOnlyExplicitlyEnabledActivitiesAndTheirFragments() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("", "true"); // the filter flag, read under the emptied key
        SdkManager manager = start(null, properties);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        Activity marked = Robolectric.buildActivity(Marked.class).setup().get();
        // commitNow attaches each Page synchronously, so its view exists before settle.
        plain.getFragmentManager().beginTransaction().add(android.R.id.content, new Page()).commitNow();
        marked.getFragmentManager().beginTransaction().add(android.R.id.content, new Page()).commitNow();
        settle();
        // The plain activity and its fragment get no views. The marked one has two, its own and
        // its fragment's, and those are all the tracker holds.
        assertEquals(0, manager.viewTracker.toJsonForActivity(plain).length());
        assertEquals(2, manager.viewTracker.toJsonForActivity(marked).length());
        assertEquals(2, manager.viewTracker.getAllViews().size());
        // Both activities are still reported as shown screens; the filter limits only view
        // tracking.
        assertEquals(Arrays.asList("shown " + Activity.class.getName(), "shown " + Marked.class.getName()),
                uploads.screens);
    }

    @Test
    public void fragmentGetsTrackedViewUntilDestroyed() throws Exception {
        SdkManager manager = start(null, new Properties());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenTracker tracker = manager.viewTracker;
        Page fragment = new Page();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        // Two views: the activity's and the fragment's; removing the fragment brings it back to
        // one.
        assertEquals(2, tracker.toJsonForActivity(activity).length());
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        settle();
        assertEquals(1, tracker.toJsonForActivity(activity).length());
    }

    @Test
    public void treeAndScreenshotReachDashboardAfterLayoutPass() throws Exception {
        dashboard = DashboardStub.start(WAIT);
        SdkManager manager = start(dashboard.url(), new Properties());
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        // Up to 300 settles for the router to connect to the dashboard before a layout is forced.
        for (int i = 0; i < 300 && !router.isConnected(); i++) {
            settle();
        }
        // A layout pass is what makes the tree and a screenshot go out.
        decor.requestLayout();
        for (int i = 0; i < 300 && count(sentEvents(), String.class) == 0; i++) {
            settle();
        }
        List<Object> sent = sentEvents();
        // The first event is page id 1 and the second the screenshot, whose decoded PNG is as wide
        // as the decor view.
        assertEquals(1, sent.get(0));
        byte[] png = Base64.decode((String) sent.get(1), Base64.DEFAULT);
        assertEquals(decor.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // the same tree again: only a screenshot goes, under the same page id
        decor.requestLayout();
        for (int i = 0; i < 300 && count(sentEvents(), String.class) < 2; i++) {
            settle();
        }
        // After the second layout there are two screenshots but still only one page id, and the
        // queue's page id stays 1.
        assertEquals(1, count(sentEvents(), Integer.class));
        assertEquals(1, manager.viewTracker.eventQueue.pageId);
    }
}
