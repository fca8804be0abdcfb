/*
 * Drives the view layer on a real Robolectric activity. A HookConfig ties together a
 * BindingRegistry, a UiDispatcher, an EventBus that records each posted event in a list, and a
 * RuntimeContext. TrackedView.forActivity then walks the activity's views under a ViewState that
 * names which properties to change and which touches to report. A Dial view and its LevelAccessor
 * give one binding whose effect can be read straight off the view. The tests cover the JSON
 * description of the tree, applying and reverting a change through a DensityConverter, skipping
 * changes a view cannot take, actions sent on touch, warnings for a re-entered setter, pagers, and
 * the reflective bindings of stock widgets.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {
    /** A real view with a property of its own, set by its one declared method. */
    public static class Dial extends TextView {
        /**
         * A fresh dial starts at 0, which tests read as "nothing was applied".
         */
        int level;
        /**
         * Null unless a test sets it; when set, setLevel calls back into this binding.
         */
        BindingFactory<?, ?, ?> echo;
        int echoes;

        public Dial(Context context) {
            super(context);
        }

        public void setLevel(int level) throws BindingException {
            this.level = level;
            // Each of the first two setLevel calls calls back through the binding with 1, so
            // setLevel ends up three deep on the stack. The third call finds echoes at 2 and
            // stops, which keeps the recursion finite.
            if (echo != null && echoes++ < 2) echo.setValue(this, 1);
        }
    }

    /** A working accessor of the dial's level (the code's own accessors look their methods up by emptied names). */
    static class LevelAccessor implements Accessor<Number, Dial> {
        final List<View> read = new ArrayList<>();

        public Class<Dial> getValueType() {
            return Dial.class;
        }

        public Method getGetterMethod() {
            // Returns the first non-synthetic declared method; Dial declares only setLevel, so
            // that is the method returned.
            for (Method method : Dial.class.getDeclaredMethods()) {
                if (!method.isSynthetic()) return method;
            }
            return null;
        }

        public void setValue(Dial view, Number value) {
            try {
                // This setValue declares no checked exception, so a BindingException from setLevel
                // is rethrown unchecked.
                view.setLevel(value.intValue());
            } catch (BindingException e) {
                throw new IllegalStateException(e);
            }
        }

        public Number getValue(Dial view) {
            // Records every view read, so a test can check which views the walk asked for their
            // level.
            read.add(view);
            return view.level;
        }
    }

    private final List<Object> events = new ArrayList<>();
    private final LevelAccessor accessor = new LevelAccessor();
    /**
     * A factor of 2: a change value of 12 reaches the view as 24, and a view holding 24 reads back
     * as 12 through the binding.
     */
    private final BindingFactory<Number, Number, Dial> level =
            BindingFactory.create("", TypedValueKey.numberSetting, new DensityConverter(2f), accessor);
    private BindingRegistry registry;
    private HookConfig hooks;
    private Activity activity;
    private LinearLayout root;
    private FrameLayout box;
    private Dial outer;
    private Dial inner;
    private Button button;

    @Before
    public void setUp() {
        // wired as ScreenTracker wires them: registry, event bus and node factory, then the bindings
        registry = new BindingRegistry();
        // the bus keeps the events that ScreenTracker would send to the dashboard
        hooks = new HookConfig(getClass().getClassLoader(), registry, new UiDispatcher(), new EventBus(null) {
            @Override
            void post(Object event) {
                events.add(event);
            }
        }, new RuntimeContext(null, new ReportQueue(), null));
        registry.attach(hooks);
        registry.register(level);
        // setup() takes the activity through its lifecycle to resumed before views are added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        box = new FrameLayout(activity);
        outer = new Dial(activity);
        inner = new Dial(activity);
        button = new Button(activity);
        // The tree is root holding outer and box, and box holding inner and button. The two dials
        // sit at different depths, and only they are of the binding's view type.
        root.addView(outer);
        root.addView(box);
        box.addView(inner);
        box.addView(button);
        activity.setContentView(root);
        // Runs pending main-looper work so the content view is in place before a test walks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the class's simple name as the log tag and keeps only warning-level messages.
     */
    private List<String> warnings(Class<?> type) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(type.getSimpleName())) {
            if (item.type == Log.WARN) messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void viewTreeIsDescribedNodeByNode() throws Exception {
        JSONObject tree = TrackedView.forActivity(activity, ViewState.create(), hooks).toJson();
        // every key is emptied: a node's position, size, class, path and children collapse into its last entry,
        // the bindings (none on the decor view)
        assertEquals(1, tree.length());
        assertEquals(0, tree.getJSONArray("").length());
        // the walk still reaches every nested node: the dials' bindings are read, the others' classes warned of
        assertEquals(Arrays.<View>asList(outer, inner), accessor.read);
        List<String> warned = warnings(ViewTracker.class);
        for (View view : new View[]{root, box, button}) {
            assertTrue(warned.contains(view.getClass().getName()));
        }
        assertFalse(warned.contains(Dial.class.getName()));
    }

    /** The path the nodes give the view: the screen, then each view's class and index from the decor view down. */
    private List<Comparison> pathTo(View view) {
        List<Comparison> path = new ArrayList<>();
        // Climbs from the view up to the decor view, inserting at the front so the finished path
        // runs top down. Each step records the view's index among its parent's children; for
        // example, inner is child 0 of box and button is child 1.
        for (View at = view; at != activity.getWindow().getDecorView(); at = (View) at.getParent()) {
            path.add(0, PathFactory.create(at.getClass(), "", ((ViewGroup) at.getParent()).indexOfChild(at)));
        }
        path.add(0, PathFactory.create(activity.getWindow().getDecorView().getClass(), "", 0));
        // The screen entry goes first of all, ahead of the decor view.
        path.add(0, Comparisons.create("", activity.getClass(), null));
        return path;
    }

    @Test
    public void bindingSetsThroughItsConverterKeepsTheAppsLaterValueAndRevertsOnRemoval() throws Exception {
        // built with ViewState's own constructor: a layout read by update() has every path key emptied
        JSONObject event = new JSONObject();
        // Asks for a level of 12 on inner only; event is the object posted when the change is
        // applied.
        List<ViewChange> changes = Collections.singletonList(new ViewChange(pathTo(inner), "", 12, event));
        ViewState layouts = new ViewState(Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(),
                changes, Collections.<Action>emptyList(), 0, 1);
        // A value the app set before the walk, which the change must overwrite.
        inner.level = 10;
        TrackedView.forActivity(activity, layouts, hooks);
        // 12 is multiplied by the converter's factor of 2 on its way to the view.
        assertEquals(24, inner.level);
        assertEquals(12, level.getValue(inner));
        // outer has the same class and binding but not the path, so it keeps 0.
        assertEquals(0, outer.level);
        assertEquals(Collections.<Object>singletonList(event), events);
        // While the change is in force, the app's later value is held back and the view stays at
        // 24.
        level.setValue(inner, 3);
        assertEquals(24, inner.level);
        box.removeView(inner);
        // Removal is handled on the main looper, which must be idled first; the held value 3 is
        // then written through the converter as 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, inner.level);
    }

    private void touch(View view, int action) {
        // A single-pointer touch at (1,1) with zero times, dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void changesTheViewCannotTakeAreLeftOutAndTouchesSendTheActions() throws Exception {
        JSONObject event = new JSONObject();
        // "high" is not a number the level binding can take, and button is not a Dial, so neither
        // change has anywhere to go.
        List<ViewChange> changes = Arrays.asList(new ViewChange(pathTo(inner), "", "high", event),
                new ViewChange(pathTo(button), "", 4, event));
        ViewState layouts = new ViewState(Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(),
                changes, Collections.singletonList(new Action(pathTo(button), "", event)), 0, 1);
        TrackedView.forActivity(activity, layouts, hooks);
        assertEquals(0, inner.level);
        // Since neither change was applied, no event was posted either.
        assertTrue(events.isEmpty());
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // both gesture types are emptied: the action is sent when the touch starts and again when it ends
        assertEquals(Arrays.<Object>asList(event, event), events);
    }

    @Test
    public void setterReenteredThroughItsBindingIsWarnedOf() throws Exception {
        TrackedView.forActivity(activity, ViewState.create(), hooks);
        // The static switch is reset in finally, so later tests run without the check.
        BuildSwitches.stackCheckEnabled = true;
        try {
            // Without echo, each set reaches setLevel once and nothing is warned of.
            level.setValue(outer, 5);
            assertEquals(0, warnings(CallStackChecker.class).size());
            outer.echo = level;
            level.setValue(outer, 5);
        } finally {
            BuildSwitches.stackCheckEnabled = false;
        }
        // the innermost call finds the setter twice on the stack at one line: each of those frames is warned of
        assertEquals(2, warnings(CallStackChecker.class).size());
    }

    @Test
    public void pagerIsNotRecognisedWithItsClassNamesEmptied() throws Exception {
        ViewFlipper pager = new ViewFlipper(activity);
        TextView first = new TextView(activity);
        TextView second = new TextView(activity);
        pager.addView(first);
        pager.addView(second);
        box.addView(pager);
        final List<Integer> moves = new ArrayList<>();
        hooks.getHooks().addListener(new PagerItemListener() {
            @Override
            public void notifyChange(Object item, int position) {
                moves.add(position);
            }
        });
        TrackedView screen = TrackedView.forActivity(activity, ViewState.create(), hooks);
        // Moving the first page to the end reorders the pages, and toJson then walks the tree
        // again after the move.
        pager.removeView(first);
        pager.addView(first);
        screen.toJson();
        // the pager and adapter class names are emptied: the pager is a plain node, its pages get no window id
        // and their move is not reported
        assertFalse(PagerTracker.isSupportedView(pager));
        assertNull(hooks.getHooks().getViewId(first));
        assertTrue(moves.isEmpty());
    }

    @Test
    public void reflectiveBindingsWithEmptiedNamesReadNullAndSetNothing() throws Exception {
        // Adds the stock property bindings and the auto-complete ones to the registry that already
        // holds the level binding.
        PropertyRegistrar.register(registry);
        AutoCompleteBindings.register(registry);
        AutoCompleteTextView text = new AutoCompleteTextView(activity);
        text.setText("abc");
        ScrollView scroll = new ScrollView(activity);
        JSONArray described = registry.describeBindings(text);
        // The text view is described with two bindings, each of which reads as null.
        assertEquals(2, described.length());
        for (int i = 0; i < described.length(); i++) {
            assertTrue(described.getJSONObject(i).isNull(""));
        }
        assertTrue(registry.describeBindings(scroll).getJSONObject(0).isNull(""));
        BindingFactory<?, ?, ?> textBinding = registry.findBinding(text, "");
        assertTrue(textBinding.getMethods().isEmpty());
        // The binding has no methods, so this set leaves the text at "abc".
        textBinding.setValue(text, "xyz");
        assertEquals("abc", text.getText().toString());
    }
}
