package com.melbelix.pro;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppCase {

    @Test
    public void startShowsPanelsAndNewRoadbook() {
        MainActivity a = startMain().get();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertNotNull(a.getSupportActionBar());
        assertTrue(a.getFragmentManager().findFragmentByTag("fr_odo") instanceof OdometerFragment);
        assertTrue(a.getFragmentManager().findFragmentByTag("fr_tc") instanceof TCFragment);
        assertTrue(a.getFragmentManager().findFragmentByTag("fr_cas") instanceof CASFragment);

        ListView list = (ListView) a.findViewById(R.id.lv_stages);
        // TC start, the progress row, TC finish
        assertEquals(3, list.getAdapter().getCount());
        android.view.View start = list.getAdapter().getView(0, null, list);
        android.view.View finish = list.getAdapter().getView(2, null, list);
        assertEquals("0.00", text(start, R.id.distance));
        assertEquals("12:00", text(start, R.id.passTime));
        assertEquals("60.00", text(finish, R.id.distance));
        assertEquals("13:00", text(finish, R.id.passTime));
        assertEquals("0.00", text(a.findViewById(android.R.id.content), R.id.innerOdometerDistance));
    }
}
