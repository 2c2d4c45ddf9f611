/*
 * Specializes EditValue for Integer: the text is the number in decimal, and text that does not
 * parse as an int gives a null value.
 */
package com.melbelix.pro.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

/**
 * Edits a whole number.
 */
public class EditInteger extends EditValue<Integer> {

    public EditInteger(Context context) {
        super(context);
        setOptions();
    }

    public EditInteger(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOptions();
    }

    public EditInteger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOptions();
    }

    @Override
    public String toText(Integer value) {
        return (value != null) ? value.toString() : "";
    }

    @Override
    public Integer fromText(String text) {
        try {
            // Surrounding spaces are allowed; "-12" gives -12, while "1.5", "" or a number beyond
            // the int range gives null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void setOptions() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        // This sets only the keyboard type, not a filter on what is typed, so fromText still has
        // to reject text it cannot parse.
        setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setSingleLine();
    }
}
