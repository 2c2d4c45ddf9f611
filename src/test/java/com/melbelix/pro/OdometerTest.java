/*
 * Exercises odometer counting end to end. The activity and its fragment are found by tag, volume
 * keys set the demo speed in steps of 5 km/h, and toolbar items start, pause, reverse and correct
 * the count. runFor and idle advance time so the service's counting shows up in its status and on
 * screen. The service comes from AppCase's service field, and choosing GPS in the preferences
 * takes the volume keys away from the demo speed.
 */
package com.melbelix.pro;

import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OdometerTest extends AppCase {

    private MainActivity main;
    private OdometerFragment odometer;

    /**
     * Starts the activity and takes its odometer fragment by the tag "fr_odo". Every test that
     * touches the toolbar must call this first, because main and odometer stay null until it runs.
     */
    private void open() {
        main = startMain().get();
        odometer = (OdometerFragment) main.getFragmentManager().findFragmentByTag("fr_odo");
    }

    /**
     * Returns whether the activity consumed the key, which is how a test tells that the keys are
     * taken only while the demo speed is in use.
     */
    private boolean pressKey(int keyCode) {
        return main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Each press adds 5 km/h, so 12 presses give 60 km/h and 20 give 100 km/h.
     */
    private void speedUp(int times) {
        for (int i = 0; i < times; i++) {
            pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        }
    }

    @Test
    public void startCountsInForegroundAndPauseStops() throws Exception {
        open();
        speedUp(12);
        clickMenu(odometer.mToolbar, R.id.action_start);
        idle();
        assertTrue(service.getStatus().active);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // At 60 km/h one second covers 60 / 3600 ≈ 0.0167 km, so the bound of 0.005 leaves room
        // for counting that starts late.
        runFor(1000);
        // 60 km/h for about a second
        assertTrue(innerDistance() > 0.005);
        View screen = main.findViewById(android.R.id.content);
        assertEquals("60 km/h", text(screen, R.id.speed));

        clickMenu(odometer.mToolbar, R.id.action_pause);
        idle();
        assertFalse(service.getStatus().active);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once paused, the distance must not move over the next 300 ms, and the screen shows it
        // rounded to two decimals.
        double stopped = innerDistance();
        runFor(300);
        assertEquals(stopped, innerDistance(), 0);
        assertEquals(String.format("%.2f", stopped), text(screen, R.id.innerOdometerDistance));
    }

    @Test
    public void volumeKeysStepTheDemoSpeedOnly() throws Exception {
        open();
        assertTrue(pressKey(KeyEvent.KEYCODE_VOLUME_UP));
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        runFor(300);
        // Two steps up and one down leave a single 5 km/h step.
        assertEquals(5.0, service.getStatus().speed, 0);
        assertEquals("5 km/h", text(main.findViewById(android.R.id.content), R.id.speed));

        // With GPS chosen, dispatchKeyEvent returns false for the same key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_odometer", "GPS").commit();
        assertFalse(pressKey(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void reverseCountsDownWithTheReverseSound() throws Exception {
        open();
        // The inner odometer starts at 5.0 so that counting down stays positive: 100 km/h for 600
        // ms is only about 0.017 km.
        main.setOdometer(5.0);
        speedUp(20);
        clickMenu(odometer.mToolbar, R.id.action_start);
        clickMenu(odometer.mToolbar, R.id.action_reverse);
        runFor(600);
        assertTrue(innerDistance() < 5.0);
        // the car odometer still counts forward
        assertTrue(service.getStatus().odometers.get(0).distance > 0);
        SoundPool sounds = field(field(main, "mSn"), "mSp");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.reverse));
    }

    @Test
    public void typedCorrectionBecomesTheInnerOdometer() {
        open();
        MenuItem correct = odometer.mToolbar.getMenu().findItem(R.id.action_correct);
        correct.expandActionView();
        SearchView field = (SearchView) correct.getActionView();
        assertEquals("0.00", field.getQuery().toString());

        // A comma is read as the decimal separator, and submitting collapses the action view.
        field.setQuery("12,34", true);
        idle();
        assertEquals(12.34, innerDistance(), 1e-9);
        assertEquals(12.34, main.currentInnerDistance, 1e-9);
        assertFalse(correct.isActionViewExpanded());
    }

    @Test
    public void calibrationScalesEveryOdometerAndEachCountsItsOwnWay() throws Exception {
        // A calibration factor of 2 doubles the reported speed, turning the 60 km/h from twelve
        // steps into 120.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_calibration", "2").commit();
        startService();
        for (int i = 0; i < 12; i++) {
            service.increaseSpeed();   // 60 km/h
        }
        // Reversing odometer 0 before starting makes it count down from zero while odometer 1
        // counts up, so their distances come out equal and opposite.
        service.reverse(0);
        service.reverse(5);            // no such odometer: nothing changes
        service.onStartCommand(new android.content.Intent(OdometerService.ACTION_START), 0, 0);
        runFor(500);
        OdometerService.Status s = service.getStatus();
        assertEquals(120.0, s.speed, 1e-9);
        assertEquals(-s.odometers.get(1).distance, s.odometers.get(0).distance, 1e-9);
        assertTrue(s.odometers.get(1).distance > 0);

        // The preference is read again while counting: within 300 ms the speed follows the new
        // value, here back to the unscaled 60.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_calibration", "1,5").commit();
        runFor(300);
        assertEquals(60.0, service.getStatus().speed, 1e-9);   // unreadable: no scaling

        // The counting thread is taken from the service's runner field, and onDestroy must end it
        // within two seconds.
        Thread worker = field(service, "runner");
        service.onDestroy();
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
