/*
 * Checks the panels that show and edit the roadbook: the TC panel, the CAS panel with its speed
 * buttons and percent choices, the progress row of the stage list, and the time field's parsing.
 * Each test starts the activity, finds the fragment by tag, and types into fields that the
 * editor's done action commits. It then reads the positions back through reflection on the
 * activity's roadbook field. The fresh roadbook has a start at 0 km and 12:00 and a second
 * position at 60 km and 13:00, and the expected numbers are built on it.
 */
package com.melbelix.pro;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.melbelix.pro.views.EditValue;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PanelsTest extends AppCase {
    private MainActivity main;

    /**
     * Reads the activity's private roadbook field again on each call, so assertions see the list
     * as it is after every edit.
     */
    private Roadbook roadbook() throws Exception {
        return field(main, "roadbook");
    }

    /**
     * Mimics typing a value: the field is focused first, and the done action commits the text into
     * the roadbook.
     */
    private static void enter(EditValue<?> field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Assumes the background is a plain color drawable; any other drawable fails the cast.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void tcPanelShowsTheSectionAndItsEditsChangeTheRoadbook() throws Exception {
        main = startMain().get();
        TCFragment tc = (TCFragment) main.getFragmentManager().findFragmentByTag("fr_tc");
        assertEquals("12:00", tc.et_start_time.getText().toString());
        assertEquals("01:00", tc.et_norm_time.getText().toString());
        assertEquals("60.00", tc.et_finish_distance.getText().toString());
        // A 60 km leg in one hour gives the average of 60.0 km/h.
        assertEquals("60.0 km/h", tc.tv_average_speed.getText().toString());

        // the calculator's updates leave a field being typed in alone
        tc.et_start_time.requestFocus();
        tc.et_start_time.setText("1");
        runFor(1200);
        assertEquals("1", tc.et_start_time.getText().toString());

        // a start ten minutes ago, at the start distance: ten minutes late
        Calendar c = Calendar.getInstance();
        // Seconds since midnight, to the minute. Adding 86400 before the modulo keeps the start in
        // range when it is now before 00:10: at 00:05, now is 300 and start is 86100, which is
        // 23:55.
        int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
        int start = (now - 600 + 86400) % 86400;
        enter(tc.et_start_time, String.format("%d:%02d", start / 3600, start % 3600 / 60));
        idle();
        assertEquals(start, roadbook().get(0).hms_passTime);
        // The finish follows the start by the one-hour norm and is compared modulo a day, because
        // it may pass midnight.
        assertEquals((start + 3600) % 86400, roadbook().get(1).hms_passTime % 86400);
        assertTrue(tc.tv_late_time.getText().toString().startsWith("+10:"));
        assertEquals(main.getString(R.string.caption_tc_late), tc.tv_late_caption.getText().toString());
        assertEquals(main.getResources().getColor(R.color.color_late), background(tc.mToolbar));

        // A norm of 1:30 is 5400 s, so the finish moves to start plus 5400; a 75 km finish then
        // averages 75 / 1.5 = 50.0 km/h.
        enter(tc.et_norm_time, "1:30");
        assertEquals((start + 5400) % 86400, roadbook().get(1).hms_passTime % 86400);
        enter(tc.et_finish_distance, "75");
        assertEquals(75.0, roadbook().get(1).distance, 0);
        idle();
        assertEquals("50.0 km/h", tc.tv_average_speed.getText().toString());
        // Undo reverts only the last edit, the finish distance, back to 60.
        shadowOf(main).clickMenuItem(R.id.action_undo);
        assertEquals(60.0, roadbook().get(1).distance, 0);
    }

    @Test
    public void tcPanelStartLegAndFinishFieldsShowAndEditTheSection() throws Exception {
        main = startMain().get();
        TCFragment tc = (TCFragment) main.getFragmentManager().findFragmentByTag("fr_tc");
        // The panel names its start and finish after positions 0 and 1.
        assertEquals(roadbook().get(0).name, tc.tv_start.getText().toString());
        assertEquals(roadbook().get(1).name, tc.tv_finish.getText().toString());
        assertEquals("0.00", tc.et_start_distance.getText().toString());
        assertEquals("60.00", tc.et_distance.getText().toString());
        assertEquals("13:00", tc.et_finish_time.getText().toString());

        // a moved start keeps the leg's length
        enter(tc.et_start_distance, "10");
        // A start of 10 with the 60 km leg kept puts the finish at 70; a 50 km leg then puts it at
        // 10 + 50 = 60.
        assertEquals(10.0, roadbook().get(0).distance, 0);
        assertEquals(70.0, roadbook().get(1).distance, 0);
        enter(tc.et_distance, "50");
        assertEquals(60.0, roadbook().get(1).distance, 0);
        // 13:30 is 13 * 3600 + 1800 = 48600 seconds.
        enter(tc.et_finish_time, "13:30");
        assertEquals(13 * 3600 + 1800, roadbook().get(1).hms_passTime);

        // typed on the keyboard, a start before the odometer's zero
        tc.et_start_distance.setText("");
        // Each key is sent as a down and an up event, as a keyboard would. The field takes the
        // leading minus, so the start becomes -2 and the 50 km leg ends at 48.
        for (int key : new int[]{KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_2}) {
            tc.et_start_distance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            tc.et_start_distance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        tc.et_start_distance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(-2.0, roadbook().get(0).distance, 0);
        assertEquals(48.0, roadbook().get(1).distance, 0);
    }

    /**
     * Walks every row of ll_buttons for a button with the given text. A missing button fails the
     * test, so a lookup alone serves as an assertion.
     */
    private Button speedButton(CASFragment cas, String speed) {
        for (int r = 0; r < cas.ll_buttons.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) cas.ll_buttons.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Button && ((Button) row.getChildAt(i)).getText().toString().equals(speed)) {
                    return (Button) row.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no button " + speed);
    }

    @Test
    public void casPanelInsertsSpeedStagePositionsAtTheCurrentPoint() throws Exception {
        main = startMain().get();
        CASFragment cas = (CASFragment) main.getFragmentManager().findFragmentByTag("fr_cas");
        // Expanding shows ll_parent, and the finish button stays off while no stage is open.
        clickMenu(cas.mToolbar, R.id.action_expand);
        assertEquals(View.VISIBLE, cas.ll_parent.getVisibility());
        assertFalse(cas.b_finish.isEnabled());

        // Percent choices are radio buttons tagged with their integer value.
        RadioButton ninety = (RadioButton) cas.rg_percent.findViewWithTag(90);
        ninety.performClick();
        // With 90 percent chosen, a speed button inserts a start at index 1, between the two
        // original positions, and the speed to keep is 60 * 0.9 = 54.0 km/h.
        speedButton(cas, "60").performClick();
        idle();
        Position start = roadbook().get(1);
        assertEquals(main.getString(R.string.caption_ds_start), start.name);
        assertTrue(start.isStart);
        assertEquals(60.0, start.vDS, 0);
        assertEquals(90, (int) start.percent);
        assertEquals("54.0 km/h", cas.tv_set_speed.getText().toString());
        // The header lateness has the form minutes:seconds, as in the "+10:" check above, so this
        // pattern allows under ten seconds early or late at the point of insertion.
        assertTrue(cas.tv_header_late_time.getText().toString().matches("[+-]00:0\\d"));
        assertTrue(cas.b_finish.isEnabled());

        // A typed speed added with b_cas gets 100 percent, not the 90 picked for the start, and is
        // not a start.
        cas.et_speed.setText("45");
        cas.b_cas.performClick();
        idle();
        Position speed = roadbook().get(2);
        assertEquals(45.0, speed.vDS, 0);
        assertEquals(100, (int) speed.percent);
        assertFalse(speed.isStart);

        // b_sf inserts a position that is both a finish and a start and carries the last speed of
        // 45.
        cas.b_sf.performClick();
        idle();
        Position sf = roadbook().get(3);
        assertTrue(sf.isStart && sf.isFinish);
        assertEquals(45.0, sf.vDS, 0);

        // The finish lands at index 4, and the two original positions plus four inserted make six.
        // The panel then turns its finish button off and its toolbar neutral.
        cas.b_finish.performClick();
        idle();
        Position finish = roadbook().get(4);
        assertEquals(main.getString(R.string.caption_ds_finish), finish.name);
        assertTrue(finish.isFinish && !finish.isStart);
        assertEquals(6, roadbook().size());
        assertFalse(cas.b_finish.isEnabled());
        assertEquals(main.getResources().getColor(R.color.color_neutral), background(cas.mToolbar));
    }

    @Test
    public void progressRowFollowsTheCurrentLeg() throws Exception {
        main = startMain().get();
        ListView list = (ListView) main.findViewById(R.id.lv_stages);
        // At 15 km into the 60 km leg, the row after the start shows 15 km done, 45 km left and 15
        // / 60 = 25 percent.
        main.setOdometer(15.0);
        idle();
        View progress = list.getAdapter().getView(1, null, list);
        assertNotNull(progress.findViewById(R.id.percentage));
        assertEquals("+15.00", text(progress, R.id.currentDelta));
        assertEquals("-45.00", text(progress, R.id.reverseCounter));
        assertEquals(25, ((ProgressBar) progress.findViewById(R.id.percentage)).getProgress());

        // past the last position: no leg to count down
        main.setOdometer(61.0);
        idle();
        // Beyond position 1 at 60 km the row moves to index 2 and shows 1 km past it, nothing left
        // and a full bar.
        progress = list.getAdapter().getView(2, null, list);
        assertEquals("+1.00", text(progress, R.id.currentDelta));
        assertEquals("", text(progress, R.id.reverseCounter));
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.percentage)).getProgress());
    }

    @Test
    public void speedAndPercentListsFollowTheirSettings() throws Exception {
        main = startMain().get();
        CASFragment cas = (CASFragment) main.getFragmentManager().findFragmentByTag("fr_cas");
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);

        // Entries are split on semicolons, and one that is not a number is dropped, leaving 50 and
        // 70.
        prefs.edit().putString("pref_speeds", "50; x;70").commit();
        speedButton(cas, "50");
        speedButton(cas, "70");
        assertEquals(2, cas.ll_buttons.getChildCount());   // x is skipped: two speeds, one a row
        // A list with no usable number falls back to the default speeds, which include 110.
        prefs.edit().putString("pref_speeds", "none").commit();
        speedButton(cas, "110");   // back to the default list

        // With five values, 100 is checked at first. A click on 80 in the second row unchecks it,
        // so the choice holds across rows.
        prefs.edit().putString("pref_percent", "100;95;90;85;80").commit();
        assertEquals(100, cas.rg_percent.getCheckedRadioButtonTag());
        assertEquals(2, cas.rg_percent.getChildCount());  // four a row
        ((RadioButton) cas.rg_percent.findViewWithTag(80)).performClick();
        assertEquals(80, cas.rg_percent.getCheckedRadioButtonTag());
        assertFalse(((RadioButton) cas.rg_percent.findViewWithTag(100)).isChecked());
    }

    @Test
    public void timesReadAndShowAsHoursMinutesAndSeconds() {
        main = startMain().get();
        com.melbelix.pro.views.EditTime time = ((TCFragment) main.getFragmentManager().findFragmentByTag("fr_tc")).et_norm_time;
        // Times are hours and minutes, or hours, minutes and seconds: 1:05 is 3600 + 300 = 3900
        // and 01:02:03 is 3723. A value of 60 minutes and a value with no colon read as null.
        // toText leaves seconds out when they are zero and shows a negative time as empty.
        assertEquals(Integer.valueOf(3900), time.fromText("1:05"));
        assertEquals(Integer.valueOf(3723), time.fromText("01:02:03"));
        assertEquals(null, time.fromText("1:60"));
        assertEquals(null, time.fromText("12"));
        assertEquals("01:05", time.toText(3900));
        assertEquals("01:02:03", time.toText(3723));
        assertEquals("", time.toText(-1));
        time.setText("bad");
        assertEquals(null, time.getValue());
    }
}
