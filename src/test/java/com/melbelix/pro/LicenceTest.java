/*
 * Tests the mileage cap of an unregistered copy. With 19.8 km already stored, starting the
 * odometer shows a toast with the 0.2 km left. The running service then stops itself and shows the
 * over-limit message once the stored total passes 20.
 */
package com.melbelix.pro;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicenceTest extends AppCase {

    @Test
    public void unregisteredCopyStopsCountingPastTwentyKilometres() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("pref_mileage", 19.8f).commit();
        startMain();
        for (int i = 0; i < 60; i++) {
            // At 300 km/h, 0.2 km takes about 2.4 s of real time.
            service.increaseSpeed();   // 300 km/h
        }
        service.onStartCommand(new Intent(OdometerService.ACTION_START), 0, 0);
        assertEquals(String.format(app.getString(R.string.demo_km_left_format), 20 - 19.8f),
                ShadowToast.getTextOfLatestToast());
        assertTrue(service.getStatus().active);

        // Up to 100 rounds of 100 ms give the demo source up to ten seconds of real time to cover
        // the distance.
        for (int i = 0; i < 100 && service.getStatus().active; i++) {
            runFor(100);
        }
        assertFalse(service.getStatus().active);
        assertEquals(app.getString(R.string.demo_mileage_over), ShadowToast.getTextOfLatestToast());
        // the 0.2 km that were left, give or take one step of the demo source
        assertEquals(0.2, innerDistance(), 0.02);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getFloat("pref_mileage", 0) > 20);
    }
}
