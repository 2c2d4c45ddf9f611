/*
 * Runs SettingsActivity under Robolectric in two ways. The first test commits new pref_odometer
 * values to the default shared preferences and checks that the odometer category adds or drops
 * device-specific entries while the activity stays open. The second goes from the settings list
 * into CalibrationActivity and lets the running service's odometer travel. It then enters a true
 * distance, sets the derived coefficient, and checks the stored preference, the speed the service
 * now reports, the reset to zero, and that the receivers are released on teardown.
 */
package com.melbelix.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppCase {

    @Test
    public void odometerTypeShowsOnlyItsOwnDeviceSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Every top-level preference must exist whatever the odometer type is.
        for (String key : new String[]{"pref_odometer", "pref_sound", "pref_speeds", "pref_percent", "pref_map", "pref_licence"}) {
            assertNotNull(key, settings.getPreferenceScreen().findPreference(key));
        }
        PreferenceCategory odometer = (PreferenceCategory) settings.getPreferenceScreen().findPreference("prefcat_odometer");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Demo by default: no device settings
        assertNull(odometer.findPreference("pref_bluetoothDevice"));
        assertNull(odometer.findPreference("pref_pulses"));
        assertNull(odometer.findPreference("pref_ELM327Device"));

        // commit writes the value at once, so the category has already reacted by the time the
        // next asserts run.
        prefs.edit().putString("pref_odometer", "Bluetooth").commit();
        assertNotNull(odometer.findPreference("pref_bluetoothDevice"));
        assertNotNull(odometer.findPreference("pref_pulses"));
        assertNull(odometer.findPreference("pref_ELM327Device"));

        prefs.edit().putString("pref_odometer", "ELM327").commit();
        assertNull(odometer.findPreference("pref_bluetoothDevice"));
        assertNull(odometer.findPreference("pref_pulses"));
        assertNotNull(odometer.findPreference("pref_ELM327Device"));
    }

    @Test
    public void calibrationFromSettingsSetsTheCoefficientTheServiceApplies() throws Exception {
        // The calibration screen shows the service's odometer, so the service has to be running
        // before the screen opens.
        startService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        // The item is found by key rather than by position, so reordering the preference XML does
        // not break the click.
        for (int i = 0; i < items.getCount(); i++) {
            if ("pref_calibration_screen".equals(((Preference) items.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric records the started intent instead of launching anything, so the screen is
        // built by hand from that intent.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<CalibrationActivity> screen = Robolectric.buildActivity(CalibrationActivity.class, opened).setup();
        CalibrationActivity calibration = screen.get();
        idle();

        // Sixty steps reach 300 km/h, so each increaseSpeed adds 5 km/h.
        for (int i = 0; i < 60; i++) {
            service.increaseSpeed();   // 300 km/h
        }
        shadowOf(calibration).clickMenuItem(R.id.action_calibration_start);
        runFor(1500);
        shadowOf(calibration).clickMenuItem(R.id.action_calibration_pause);
        idle();
        // The distance is read back from the service, because how far the car goes in the timed
        // run depends on timing.
        double car = service.getStatus().odometers.get(0).distance;
        // The screen shows the travelled distance rounded to two decimals.
        assertEquals(String.format("%.2f", car), text(calibration.findViewById(android.R.id.content), R.id.calibration_travelled_distance));

        EditText trueDistance = (EditText) calibration.findViewById(R.id.calibration_statute_distance);
        // The true distance is 2 % longer than the measured one, and six decimals keep rounding
        // from shifting the ratio.
        trueDistance.setText(String.format("%.6f", car * 1.02));
        trueDistance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The coefficient is true distance / travelled distance = 1.02, shown to five decimals.
        assertEquals("1.02000", ((EditText) calibration.findViewById(R.id.calibration_coeff)).getText().toString());

        calibration.findViewById(R.id.b_set).performClick();
        runFor(300);
        assertEquals("1.02", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_calibration", null));
        // The service applies the new coefficient to its reading: 300 × 1.02 = 306.
        assertEquals(306.0, service.getStatus().speed, 1e-3);

        shadowOf(calibration).clickMenuItem(R.id.action_calibration_toZero);
        assertEquals(0.0, service.getStatus().odometers.get(0).distance, 0);

        screen.pause().stop().destroy();
        // Destroying the screen has to unregister every odometry receiver it registered.
        assertEquals(0, odometryReceivers());
    }
}
