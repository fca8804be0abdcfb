/*
 * Runs the example app under Robolectric (the README's start command; the default test run leaves it out, as its name
 * has no Test suffix): starts the backend and dashboard stand-ins, declares the SDK's service as the app's manifest
 * does, starts ExampleActivity pointed at the stand-ins, lets the SDK work, then prints what the stand-ins received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.apptimize.ApptimizeService;
import com.apptimize.DeviceUtils;
import com.apptimize.ExperimentsContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStandIn;
import stubs.DashboardStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStandIn backend = new BackendStandIn();
        // The backend serves a config document written by the SDK's own model
        backend.serve(new ExperimentsContainer(1, null, null, null, null, null).toJson().toString());
        DashboardStub dashboard = DashboardStub.start(5000);
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = app.getPackageName();
        service.processName = DeviceUtils.getCurrentProcessName(app);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        System.setProperty("robolectric.bindRealServices", "true");

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.BACKEND, backend.endpoint())
                .putExtra(ExampleActivity.DASHBOARD, dashboard.url());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // The SDK works on its own threads and calls the listeners on the main thread
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ExampleActivity.print("backend received", backend.requests());
        ExampleActivity.print("backend stored posts", backend.posted());
        ExampleActivity.print("dashboard received", dashboard.awaitFrames(1, 5000).size() + " frames");
        dashboard.stop(1000);
        backend.close();
    }
}
