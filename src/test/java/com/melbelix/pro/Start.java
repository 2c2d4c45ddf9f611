/*
 * main runs the single test method through JUnitCore and exits with a status code. The test wires
 * OdometerService to bindService by hand, builds MainActivity, and then pumps the app for a few
 * seconds. In each round it hands queued start intents to the service and runs the main looper.
 * Finally it prints the odometer, the TC panel and one line per roadbook row as the views show
 * them.
 */
package com.melbelix.pro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -q test-compile exec:exec), not a test: starts the app in Robolectric as
 * Android does and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore lets @RunWith set up the Robolectric environment; calling
        // start() directly would run without Android.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only if the test passed, so a calling script can tell the two outcomes
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        OdometerService service = Robolectric.buildService(OdometerService.class).create().get();
        // Robolectric does not bind services by itself, so the service's binder is registered here
        // for the activity's bindService to receive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OdometerService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A few seconds of the app's own calculator timer and odometer thread; the intents the app
        // starts the service with reach it as on Android.
        for (int i = 0; i < 30; i++) {
            Intent started;
            // Under Robolectric, startService only queues the intent; draining the queue into
            // onStartCommand delivers it.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets real time pass for the odometer thread between two runs of the main
            // looper.
            Thread.sleep(100);
        }
        // A last idle makes the views show the final round's updates before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Odometer: " + text(activity, R.id.innerOdometerDistance) + " km, "
                + text(activity, R.id.speed));
        System.out.println("TC: start " + text(activity, R.id.tc_start_time)
                + ", norm " + text(activity, R.id.tc_norm_time)
                + ", finish " + text(activity, R.id.tc_finish_distance) + " km"
                + ", ideal " + text(activity, R.id.tc_calc_time)
                + ", " + text(activity, R.id.tc_late_caption) + " " + text(activity, R.id.tc_late_time)
                + ", margin " + text(activity, R.id.tc_margin_time)
                + ", average " + text(activity, R.id.tc_average_speed)
                + ", due " + text(activity, R.id.tc_due_speed));
        System.out.println("Roadbook:");
        ListView list = (ListView) activity.findViewById(R.id.lv_stages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse; rows with a positionCard are roadbook
            // positions, and any other row is the progress row.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.positionCard) != null) {
                System.out.println("  " + text(row, R.id.distance) + "  " + text(row, R.id.distanceDelta)
                        + "  " + text(row, R.id.positionDescription) + "  " + text(row, R.id.passTime));
            } else {
                System.out.println("  progress " + text(row, R.id.currentDelta) + "  " + text(row, R.id.reverseCounter));
            }
        }
    }

    /**
     * Accepts either a View or an Activity as the parent, and expects the view with that id to
     * exist and to be a TextView.
     */
    private static String text(Object parent, int id) {
        View v = (parent instanceof View) ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
