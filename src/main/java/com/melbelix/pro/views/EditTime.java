/*
 * Specializes EditValue for a count of seconds: toText splits the count into hours, minutes and
 * seconds, and fromText reads colon-separated parts back, giving null for anything malformed.
 */
package com.melbelix.pro.views;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

/**
 * Edits a time in seconds, a time of day or a duration, as hh:mm, or hh:mm:ss when the seconds
 * are not zero. A negative value (no time) shows as empty.
 */
public class EditTime extends EditValue<Integer> {

    public EditTime(Context context) {
        super(context);
        setOptions();
    }

    public EditTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOptions();
    }

    public EditTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOptions();
    }

    @Override
    public String toText(Integer value) {
        if (value == null || value < 0)
            return "";
        // Hours do not wrap at 24: 90061 s is 25 h, 1 min and 1 s, shown as "25:01:01".
        int hours = value / 3600;
        int minutes = value % 3600 / 60;
        int seconds = value % 60;
        // For example, 3600 shows as "01:00", not "01:00:00".
        if (seconds == 0)
            return String.format("%02d:%02d", hours, minutes);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Reads h:mm or h:mm:ss; minutes and seconds must be below 60.
     */
    @Override
    public Integer fromText(String text) {
        String[] parts = text.trim().split(":");
        // A lone number such as "90" is rejected, so at least h:mm is needed.
        if (parts.length < 2 || parts.length > 3)
            return null;
        int[] v = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                v[i] = Integer.parseInt(parts[i].trim());
                // Hours have no upper limit here, but "1:60" and "-1:00" both give null.
                if (v[i] < 0 || (i > 0 && v[i] > 59))
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // An unused third slot stays 0, so "1:30" is 5400 s and "0:01:05" is 65 s.
        return v[0] * 3600 + v[1] * 60 + v[2];
    }

    private void setOptions() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        setSingleLine();
        // Typing is limited to digits and ':'.
        setKeyListener(DigitsKeyListener.getInstance("1234567890:"));
    }
}
