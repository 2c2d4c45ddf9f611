package com.melbelix.pro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.melbelix.pro.R;

import java.text.DecimalFormat;

/**
 * Text field that edits a nullable Double, formatting through a DecimalFormat pattern and parsing
 * either decimal separator.
 */
public class EditDouble extends EditValue<Double> {
    /**
     * Always two fraction digits: 3.14159 shows as "3.14" and 2 as "2.00".
     */
    static final String DEFAULT_FORMAT = "0.00";

    DecimalFormat f;

    /**
     * @see android.view.View#View(android.content.Context)
     */
    public EditDouble(Context context) {
        super(context);

        setOptions();

        ///Seting up/creating formater, only one is created to this cell and only used in here
        f = new DecimalFormat(DEFAULT_FORMAT);
    }

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public EditDouble(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOptions();

        setStyle(context, attrs);
    }

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public EditDouble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOptions();

        setStyle(context, attrs);
    }

    @Override
    public String toText(Double value) {
        // f is assigned only after the super constructor returns, so a call before that yields
        // empty text; a null value also shows as empty.
        if (f != null && value != null)
            return f.format(value);
        else return "";
    }

    @Override
    public Double fromText(String text) {
        Double value = null;

        // Empty text means no value (null), not zero.
        if (text.length() != 0) {
            try {
                // Comma becomes a dot so "3,5" parses as 3.5, matching locales whose format prints
                // a comma. Unparseable text gives null instead of throwing.
                value = Double.parseDouble(text.replace(',', '.'));
            } catch (NumberFormatException e) {
            }
        }

        return value;
    }

    /**
     * Setup any larger number of options
     */
    private void setOptions() {
        //Edit Text Specific Options...

        //Setting the IME to be a done button, with signed decimal number input.
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        setTransformationMethod(SingleLineTransformationMethod.getInstance());
        setHorizontallyScrolling(true);

        //Accept digits, the minus sign and both decimal separators
        setKeyListener(DigitsKeyListener.getInstance("1234567890,.-"));
    }

    private void setStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomEdits, 0, 0);

        try {
            // CustomEdits_format holds the format pattern; when absent, "0.00" is used.
            String format = a.getString(R.styleable.CustomEdits_format);

            //Seting up/creating formater, only one is created to this cell and only used in here
            if (format != null)
                f = new DecimalFormat(format);
            else
                f = new DecimalFormat(DEFAULT_FORMAT);
        } catch (Exception e) {
            // An invalid pattern or any other failure falls back to the default format.
            f = new DecimalFormat(DEFAULT_FORMAT);
            return;
        } finally {
            // Runs even after the early return in the catch.
            a.recycle();
        }
    }
}
