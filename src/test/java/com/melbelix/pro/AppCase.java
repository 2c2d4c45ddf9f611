/*
 * Base for Robolectric tests that run the app's real service and main screen. Before each test,
 * static singletons are cleared. startMain then creates OdometerService if needed, registers its
 * binder so bindService reaches it, sets up MainActivity and idles. idle hands the recorded
 * startService intents to onStartCommand and drains the main looper. After each test the opened
 * screens are paused, stopped and destroyed; reflection helpers read private fields and reset
 * static ones.
 */
package com.melbelix.pro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does: the application from the manifest, OdometerService created for
 * real and bound, the intents started for it delivered to onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected OdometerService service;
    /**
     * Every MainActivity set up through startMain, so that closeMainScreens can end them all.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<ActivityController<MainActivity>>();

    /**
     * The app keeps its providers, licence and broadcast manager in static fields, which outlive
     * one test's application in Robolectric's sandbox.
     */
    @Before
    public void freshSingletons() throws Exception {
        // Each named field must exist on its class, or getDeclaredField throws
        // NoSuchFieldException and the setup fails.
        setStatic(Licence.class, "instance", null);
        setStatic(DemoOdometryProvider.class, "instance", null);
        setStatic(GPSOdometryProvider.class, "instance", null);
        setStatic(BTOdometryProvider.class, "instance", null);
        setStatic(ELMOdometryProvider.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    protected OdometerService startService() {
        service = Robolectric.buildService(OdometerService.class).create().get();
        // Without this registration, a bindService call for OdometerService would not reach the
        // created instance; onBind is given a null intent here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OdometerService.class), service.onBind(null));
        return service;
    }

    protected ActivityController<MainActivity> startMain() {
        // The service must exist before the activity binds to it, and idle needs it to deliver
        // start intents.
        if (service == null) {
            startService();
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        idle();
        return c;
    }

    /** Pausing stops the main screen's calculator timer, which would post into the next test. */
    @After
    public void closeMainScreens() {
        for (ActivityController<MainActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /** Delivers the started service intents and runs the main looper. */
    protected void idle() {
        Intent started;
        // Loops until the queue is empty, so intents queued while handling earlier ones are
        // delivered too. Intents for other components, or any intent while service is null, are
        // taken off the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && service != null
                    && started.getComponent().getClassName().equals(OdometerService.class.getName())) {
                service.onStartCommand(started, 0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own threads run for about ms milliseconds. */
    protected void runFor(long ms) throws InterruptedException {
        // Uses wall-clock time because the app's threads run in real time. Idling every 50 ms lets
        // their posts to the main looper run, and the last idle catches posts made near the end.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    protected static void clickMenu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The card of a roadbook position, as the main screen's list shows it. */
    protected static View card(MainActivity main, int index) {
        ListView list = (ListView) main.findViewById(R.id.lv_stages);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Matches the adapter's item id against the roadbook index, because rows such as the
            // progress row make positions differ from indexes.
            if (list.getAdapter().getItemId(row) == index) {
                return list.getAdapter().getView(row, null, list);
            }
        }
        throw new AssertionError("no card " + index);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected double innerDistance() {
        // Reads the entry at index 1 of the service's odometer list.
        return service.getStatus().odometers.get(1).distance;
    }

    /** How many receivers of the service's odometry broadcasts are registered. */
    protected int odometryReceivers() throws Exception {
        // Reads LocalBroadcastManager's private map from action to receiver list. An action that
        // was never registered has no list and counts as zero.
        java.util.Map<String, List<?>> actions = field(LocalBroadcastManager.getInstance(app), "mActions");
        List<?> receivers = actions.get(OdometerService.UPDATE_ODOMETRY);
        return (receivers == null) ? 0 : receivers.size();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
