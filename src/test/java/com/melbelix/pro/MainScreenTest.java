/*
 * Robolectric tests of MainActivity built on AppCase: the first launch with three panels and the
 * default roadbook, the help link, a double back press to exit, and state kept across a
 * configuration change. The rotation test first puts the screen into a changed state and recreates
 * the activity. It then checks that the roadbook, the panel visibility, the open dialog and the
 * broadcast receiver count come back as before.
 */
package com.melbelix.pro;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppCase {

    @Test
    public void startShowsPanelsAndNewRoadbook() {
        MainActivity a = startMain().get();

        // Setting up the activity must have installed the app's handler as the process-wide
        // default for uncaught exceptions.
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

        // on a phone screen the panels leave the roadbook room for its rows
        View decor = a.getWindow().getDecorView();
        // Measuring and laying out the decor view at an exact 1080 x 1920 size gives the list real
        // bounds, so its height and child rows can be checked.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        assertTrue(list.getHeight() > 0);
        assertTrue(list.getChildCount() > 0);
    }

    @Test
    public void helpOpensTheHelpPageInABrowser() {
        MainActivity a = startMain().get();
        shadowOf(a).clickMenuItem(R.id.action_help);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(a.getString(R.string.help_uri), browser.getData().toString());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        MainActivity a = startMain().get();
        // The first press only shows the toast. The test lets no time pass, so the second press
        // falls inside the two-second window and finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.press_once_again_to_exit), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void roadbookPanelsAndDialogsSurviveRotation() throws Exception {
        ActivityController<MainActivity> c = startMain();
        // The default roadbook holds the two TC rows, so the size of 3 checked after recreate
        // counts the row this click adds.
        c.get().findViewById(R.id.fab).performClick();
        CASFragment cas = (CASFragment) c.get().getFragmentManager().findFragmentByTag("fr_cas");
        // Expanding CAS and collapsing TC sets the states the checks after recreate expect: CAS
        // VISIBLE and TC GONE.
        clickMenu(cas.mToolbar, R.id.action_expand);
        TCFragment tc = (TCFragment) c.get().getFragmentManager().findFragmentByTag("fr_tc");
        clickMenu(tc.mToolbar, R.id.action_collapse);
        c.get().showPositionEnterDialog(1, new Position("Ford", 30.0, null, null, null, null, -1, false, false, false), false);
        // Commits the dialog's transaction now, so the dialog is in the fragment manager when the
        // activity is recreated.
        c.get().getFragmentManager().executePendingTransactions();

        c.recreate();
        idle();
        MainActivity a = c.get();
        // Exactly one receiver means the destroyed instance's receiver is no longer registered and
        // only the new one listens.
        assertEquals(1, odometryReceivers());
        assertEquals(3, ((Roadbook) field(a, "roadbook")).size());
        assertEquals(View.VISIBLE, ((CASFragment) a.getFragmentManager().findFragmentByTag("fr_cas")).ll_parent.getVisibility());
        assertEquals(View.GONE, ((TCFragment) a.getFragmentManager().findFragmentByTag("fr_tc")).ll_parent.getVisibility());
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("positionEnterDialog");
        // The name passed to the dialog before recreation must appear again in the recreated
        // dialog's field.
        assertEquals("Ford", ((EditText) dialog.getDialog().findViewById(R.id.position_name)).getText().toString());
    }
}
