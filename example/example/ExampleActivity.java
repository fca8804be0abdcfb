/*
 * The example app: one Activity, the Android host's part of using the SDK and no more. It sets the SDK up against the
 * backend and dashboard addresses it is started with, uses the engine's jobs and prints each result.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeEngine;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

/**
 * The two constants below are Intent extra keys; ExampleRun puts the backend and dashboard
 * addresses under them, and onCreate reads them back.
 */
public class ExampleActivity extends Activity {
    static final String BACKEND = "backend";
    static final String DASHBOARD = "dashboard";

    /** A code block under test: its baseline, and a variant the config may name. */
    public static class Checkout extends ApptimizeTest {
        @Override
        public void baseline() {
            print("code-block test", "baseline ran");
        }

        public void variant() {
            print("code-block test", "variant ran");
        }
    }

    /**
     * Every line goes to standard output under the "example: " prefix, and ExampleRun uses the
     * same method, so its own results print in the same form.
     */
    static void print(String what, Object result) {
        System.out.println("example: " + what + ": " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setup's one Properties key is emptied (""): it holds the backend endpoint
        Properties properties = new Properties();
        // If the Intent lacks the backend extra, getStringExtra gives null and
        // Properties.setProperty throws a NullPointerException, so onCreate fails before setup.
        properties.setProperty("", getIntent().getStringExtra(BACKEND));
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDashboardUrl(getIntent().getStringExtra(DASHBOARD));
        // The dashboard address travels in the options, and the backend address travels in the
        // Properties built above.
        ApptimizeEngine engine = Apptimize.setup(this, "ExampleAppKey", options, properties);
        print("setup", engine != null ? "engine ready" : "the SDK does not run on this device");
        // A null engine means setup declined this device, so no listener is registered and none of
        // the calls below run.
        if (engine == null) {
            return;
        }

        // The listeners are registered before the test, event and attribute calls below, so
        // callbacks those calls cause can reach them.
        engine.addExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                print("listener", "experiment run " + experimentName + " / " + variantName);
            }
        });
        engine.addTestRunListener(new Apptimize.OnTestRunListener() {
            public void onTestRun(ApptimizeTestInfo testInfo, Apptimize.IsFirstTestRun isFirstTestRun) {
                print("listener", "test run " + testInfo.getTestName());
            }
        });
        engine.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                print("listener", "enrolled in " + testInfo.getTestName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                print("listener", "unenrolled from " + testInfo.getTestName() + " (" + reason + ")");
            }
        });
        engine.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                print("listener", "experiments processed");
            }
        });
        print("listeners", "registered");

        // The result is a RuntimeException that is returned, not thrown; when it is null, string
        // concatenation prints "null".
        RuntimeException error = engine.runTestByName("checkout", new Checkout());
        print("code-block test error", error);
        // The second argument is the variable's default, "blue", and getVariableValue's result is
        // printed as is.
        print("variable buttonColor", engine.getVariableValue(ApptimizeVar.createString("buttonColor", "blue")));
        engine.trackEvent("clicked", EventData.g, new HashMap<String, Object>());
        print("tracked event", "clicked");
        engine.recordNumericValue("revenue", 9.99);
        print("recorded value", "revenue 9.99");
        // The map holds the single entry plan=gold, so getAttribute("plan") on the next line reads
        // back the value set here.
        engine.setAttributes(Collections.<String, Object>singletonMap("plan", "gold"));
        print("attribute plan", engine.getAttribute("plan"));
        engine.setUserIdentifier("user-42");
        print("user id", engine.getSessionId());
    }
}
