/*
 * Plays short tones through a SoundPool when successive calculator statuses cross thresholds, and
 * loops a sound while the second odometer counts backward. The notified flags and previousStatus
 * persist between calls so that each alarm fires once and stays silent until a later status
 * re-arms it. They are written to and restored from a Bundle. The "pref_sound" preference is read
 * at construction and tracked through a change listener. After cleanup releases the pool, both
 * update methods return early.
 */
package com.melbelix.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SoundNotifier implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;
    private SoundPool mSp;
    private int hiToneSid, loToneSid, triToneSid;
    /**
     * 0 means no reverse loop is playing; otherwise it holds the stream id returned by play, which
     * is needed to stop it.
     */
    private int reverseSid, reverseStreamID = 0;
    private boolean soundOn = true;
    /**
     * All alarm flags start true, so no alarm fires until a status first re-arms it.
     */
    private boolean TCLateNotified = true;
    private boolean DSLateNotified = true;
    private boolean DSEarlyNotified = true;
    private Calculator.Status previousStatus = null;

    public SoundNotifier(Context context, Bundle savedInstanceState) {
        mContext = context;

        // Configure with current preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
        soundOn = prefs.getBoolean("pref_sound", true);

        // Up to four tones can sound at once, on the notification audio stream.
        mSp = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        hiToneSid = mSp.load(context, R.raw.hitone, 1);
        loToneSid = mSp.load(context, R.raw.lotone, 1);
        triToneSid = mSp.load(context, R.raw.tritone, 1);
        reverseSid = mSp.load(context, R.raw.reverse, 1);

        if (savedInstanceState != null) {
            TCLateNotified = savedInstanceState.getBoolean("TCLateNotified", true);
            DSLateNotified = savedInstanceState.getBoolean("DSLateNotified", true);
            DSEarlyNotified = savedInstanceState.getBoolean("DSEarlyNotified", true);
            // Restoring previousStatus lets the first update after recreation compare against the
            // status from before.
            previousStatus = (Calculator.Status)savedInstanceState.getSerializable("previousStatus");
        }
    }

    public void saveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("TCLateNotified", TCLateNotified);
        savedInstanceState.putBoolean("DSLateNotified", DSLateNotified);
        savedInstanceState.putBoolean("DSEarlyNotified", DSEarlyNotified);
        savedInstanceState.putSerializable("previousStatus", previousStatus);
    }

    public void update(OdometerService.Status s) {
        if (mSp == null)
            return;

        // Reverse sound indicator
        if (s.active && ! s.odometers.get(1).countForward) {
            // SoundPool.play returns 0 on failure, which leaves reverseStreamID at 0, so the next
            // update tries to start the loop again.
            if (reverseStreamID == 0 && soundOn) {
                // A loop value of -1 repeats the sound until stop is called on the returned stream
                // id.
                reverseStreamID = mSp.play(reverseSid, 1, 1, 0, -1, 1);
            }
        } else {
            if (reverseStreamID != 0) {
                mSp.stop(reverseStreamID);
                reverseStreamID = 0;
            }
        }
    }

    public void update(Calculator.Status s) {
        // The first call after construction or reset only records the status, because edge
        // detection needs two statuses. A null status is recorded too, so the call after it also
        // only records.
        if (previousStatus == null || s == null || mSp == null) {
            previousStatus = s;
            return;
        }

        // Reset / correct unnecessary DS alarms
        if (! previousStatus.onDS && s.onDS) {
            // Entering a DS sets both DS flags to true, which silences DS alarms until
            // hms_DSlateTime crosses a re-arm threshold below.
            resetDS();
        }

        // Adjacent row event
        if (Math.abs(previousStatus.currentPosition - s.currentPosition) == 1) {
            // A loop value of 1 means one repeat, so the tone sounds twice. It fires whenever the
            // row index changes by exactly one in either direction.
            if (soundOn)
                mSp.play(triToneSid, 1, 1, 0, 1, 1);
        }

        // Current point event
        if (previousStatus.currentPosition == s.currentPosition &&
           ((s.percentage >= 0 && previousStatus.reverseCounter < -0.5 && s.reverseCounter >= -0.5) ||
           (previousStatus.currentDelta > 0.5 && s.currentDelta <= 0.5)))
        {
            // For example, a currentDelta that goes from 0.7 to 0.4 on the same row triggers this
            // high tone once.
            if (soundOn) {
                mSp.play(hiToneSid, 1, 1, 0, 1, 1);
            }
        }

        // Too much late notification
        if (s.TCstatus == Calculator.STATUS_LATE && ! TCLateNotified) {
            // While on a DS, the late tone is muted but the flag is still set, so leaving the DS
            // does not replay it.
            if ( ! s.onDS && soundOn)
                mSp.play(loToneSid, 1, 1, 0, 1, 1);
            TCLateNotified = true;
        }

        // Clear flag for next alarm
        if (s.TCstatus == Calculator.STATUS_MARGIN || s.TCstatus == Calculator.STATUS_FAST) {
            // TC status MARGIN or FAST re-arms the late alarm.
            TCLateNotified = false;
        }

        // DS late notification
        if (s.onDS && s.hms_DSlateTime > -1 && ! DSLateNotified) {
            // The thresholds give hysteresis. For example, hms_DSlateTime of -8 re-arms the alarm,
            // and a later 0 (above -1) fires it once.
            if (soundOn)
                mSp.play(loToneSid, 1, 1, 0, 1, 1);
            DSLateNotified = true;
        }

        // Reset DS late alarm
        if (s.onDS && s.hms_DSlateTime < -5) {
            DSLateNotified = false;
        }

        // DS too early notification
        if (s.onDS && s.hms_DSlateTime < -15 && ! DSEarlyNotified) {
            // The early alarm fires below -15 and is re-armed above -10. For example, -12 re-arms
            // it, and then -16 fires it.
            if (soundOn)
                mSp.play(hiToneSid, 1, 1, 0, 1, 1);
            DSEarlyNotified = true;
        }

        // Reset DS early alarm
        if (s.onDS && s.hms_DSlateTime > -10) {
            DSEarlyNotified = false;
        }

        previousStatus = s;
    }

    public void reset() {
        // Setting every flag to true and clearing previousStatus makes the next update only record
        // a baseline.
        TCLateNotified = true;
        DSLateNotified = true;
        DSEarlyNotified = true;
        previousStatus = null;
    }

    public void resetDS() {
        DSLateNotified = true;
        DSEarlyNotified = true;
    }

    public void cleanup() {
        // After this runs, mSp is null, and both update methods return early instead of using the
        // released pool.
        mSp.release();
        mSp = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /** Our SharedPreferenceChangeListener */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("pref_sound")) {
            soundOn = prefs.getBoolean("pref_sound", true);
        }
        // Turning sound off stops a running reverse loop. Turning it back on restarts the loop on
        // the next odometer update.
        if (!soundOn && reverseStreamID != 0) {
            mSp.stop(reverseStreamID);
            reverseStreamID = 0;
        }
    }

}
