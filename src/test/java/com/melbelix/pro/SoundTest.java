/*
 * Checks when SoundNotifier plays its tones by looking into the SoundPool in its mSp field through
 * Robolectric's ShadowSoundPool and counting playbacks of each raw resource: tritone, lotone and
 * hitone. The first test drives the notifier through MainActivity's odometer and the pref_sound
 * preference. The other tests feed hand-built Calculator.Status values to update one after
 * another, because whether an alarm is armed depends on the updates that came before.
 */
package com.melbelix.pro;

import android.media.SoundPool;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SoundTest extends AppCase {

    private static ShadowSoundPool sounds(SoundNotifier notifier) throws Exception {
        return shadowOf((SoundPool) field(notifier, "mSp"));
    }

    /**
     * The count covers every playback since the pool was created, so each assert here counts all
     * plays so far.
     */
    private static int played(ShadowSoundPool pool, int tone) {
        return pool.getResourcePlaybacks(tone).size();
    }

    @Test
    public void passingAPositionChimesUnlessSoundIsOff() throws Exception {
        MainActivity main = startMain().get();
        ShadowSoundPool pool = sounds((SoundNotifier) field(main, "mSn"));
        // Moving the odometer to 61.0 passes a roadbook position and plays one tritone.
        main.setOdometer(61.0);
        idle();
        assertEquals(1, played(pool, R.raw.tritone));

        // With pref_sound off, moving the odometer again plays nothing more.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_sound", false).commit();
        main.setOdometer(30.0);
        idle();
        assertEquals(1, played(pool, R.raw.tritone));
    }

    /**
     * Fills in only the fields these tests vary; percentage is always -1.
     */
    private static Calculator.Status status(int position, int tcStatus, boolean onDS, int dsLate) {
        Calculator.Status s = new Calculator.Status();
        s.currentPosition = position;
        s.TCstatus = tcStatus;
        s.onDS = onDS;
        s.hms_DSlateTime = dsLate;
        s.percentage = -1;
        return s;
    }

    @Test
    public void tcLateSoundsOnceEachTimeItIsRearmedByBeingEarly() throws Exception {
        SoundNotifier notifier = new SoundNotifier(app, null);
        ShadowSoundPool pool = sounds(notifier);
        notifier.update(status(0, Calculator.STATUS_LATE, false, 0));
        notifier.update(status(0, Calculator.STATUS_LATE, false, 0));
        assertEquals(0, played(pool, R.raw.lotone));     // late from the start: not armed yet

        // Being in the margin arms the alarm, so the late update right after it plays the one
        // lotone.
        notifier.update(status(0, Calculator.STATUS_MARGIN, false, 0));
        notifier.update(status(0, Calculator.STATUS_LATE, false, 0));
        notifier.update(status(0, Calculator.STATUS_GOOD, false, 0));
        notifier.update(status(0, Calculator.STATUS_LATE, false, 0));
        assertEquals(1, played(pool, R.raw.lotone));     // on time in between does not re-arm

        notifier.update(status(0, Calculator.STATUS_FAST, true, -100));
        notifier.update(status(0, Calculator.STATUS_LATE, true, -100));
        assertEquals(1, played(pool, R.raw.lotone));     // silent on a DS
    }

    @Test
    public void dsLateAndEarlyAlarmsHaveAGapBeforeTheyRearm() throws Exception {
        SoundNotifier notifier = new SoundNotifier(app, null);
        ShadowSoundPool pool = sounds(notifier);
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, false, 0));
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, 5));   // entering a DS late: no alarm
        assertEquals(0, played(pool, R.raw.lotone));

        // The values are hms_DSlateTime: 3 early does not arm the alarm, but 6 early does, so the
        // 0 that follows plays lotone.
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, -3));  // not early enough to re-arm
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, 2));
        assertEquals(0, played(pool, R.raw.lotone));
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, -6));
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, 0));
        assertEquals(1, played(pool, R.raw.lotone));

        // 20 early plays hitone, and going back only to 12 early does not re-arm it, so the second
        // 20 early stays silent.
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, -20)); // early
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, -12)); // not late enough to re-arm
        notifier.update(status(0, Calculator.STATUS_NEUTRAL, true, -20));
        assertEquals(1, played(pool, R.raw.hitone));
    }
}
