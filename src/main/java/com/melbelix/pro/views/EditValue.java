/*
 * Keeps a typed value in step with an EditText: a TextWatcher reparses the text through the
 * subclass's fromText after every change, and setValue writes the value out through toText.
 * Subclasses supply only those two conversions.
 */
package com.melbelix.pro.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field that holds a nullable value of type T. The value follows the typed text as it
 * changes; empty or unparseable text gives null. setValue leaves a field the user is editing (one
 * that has focus) as it is.
 */
public abstract class EditValue<T> extends EditText {
    /**
     * Null whenever fromText gives null; replaced on each text change and by setValue.
     */
    private T value;

    public EditValue(Context context) {
        super(context);
        // init runs before the subclass constructor body, so fromText must not depend on any
        // subclass state.
        init();
    }

    public EditValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The text the layout gives (android:text) is the initial value.
        updateValueFromText();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including the setText inside setValue, passes through here.
                updateValueFromText();
            }
        });
    }

    public abstract String toText(T value);

    public abstract T fromText(String text);

    public T getValue() {
        return value;
    }

    public void setValue(T newValue) {
        // A focused field keeps the user's typing; the call is dropped, not delayed, so the value
        // must be set again once focus leaves.
        if (isFocused()) {
            return;
        }
        setText(toText(newValue));
        // Set after the text, so a value that the format rounds is kept whole.
        value = newValue;
    }

    public void updateValueFromText() {
        value = fromText(getText().toString());
    }
}
