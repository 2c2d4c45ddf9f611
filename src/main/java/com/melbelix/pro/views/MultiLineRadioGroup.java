/*
 * Lays radio buttons out in wrapping rows: addView puts each RadioButton into a horizontal row and
 * starts a new row when the current one is full, and one shared listener unchecks the others when
 * a button is checked. Checking and lookup walk the button list, not the view tree, so
 * removeAllButtons resets the list, the rows and the current row together.
 */
package com.melbelix.pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * A radio group whose buttons are laid out over as many rows as they need, BUTTONS_PER_ROW in
 * each, with one button checked across all rows.
 */
public class MultiLineRadioGroup extends LinearLayout {
    static final int BUTTONS_PER_ROW = 4;

    /**
     * All buttons in the order they were added, across every row.
     */
    private final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
    /**
     * The row that takes new buttons; null before the first button and after removeAllButtons.
     */
    private LinearLayout currentRow;

    private final CompoundButton.OnCheckedChangeListener checkListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        uncheckAllBut(button);
                    }
                }
            };

    public MultiLineRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children that are not radio buttons go straight into this vertical layout, below the
        // rows added so far.
        if (!(child instanceof RadioButton)) {
            super.addView(child, index, params);
            return;
        }
        RadioButton button = (RadioButton) child;
        // With four per row, the fifth button starts a second row.
        if (currentRow == null || currentRow.getChildCount() == BUTTONS_PER_ROW) {
            currentRow = new LinearLayout(getContext());
            currentRow.setOrientation(HORIZONTAL);
            super.addView(currentRow, -1, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The index passed in is not used; a button always goes to the end of the last row.
        currentRow.addView(button, params);
        buttons.add(button);
        // The listener is not attached yet, so a button added checked clears the others here, and
        // the newest checked button wins.
        if (button.isChecked()) {
            uncheckAllBut(button);
        }
        button.setOnCheckedChangeListener(checkListener);
    }

    private void uncheckAllBut(CompoundButton checked) {
        for (RadioButton b : buttons) {
            if (b != checked && b.isChecked()) {
                // Unchecking calls checkListener with false, which does nothing, so this never
                // recurses.
                b.setChecked(false);
            }
        }
    }

    public void removeAllButtons() {
        // Removes every child, including ones that are not radio buttons.
        removeAllViews();
        buttons.clear();
        currentRow = null;
    }

    /**
     * The tag of the checked button, or null when none is checked.
     */
    public Object getCheckedRadioButtonTag() {
        // The first checked button in the order added; the listener keeps at most one checked.
        for (RadioButton b : buttons) {
            if (b.isChecked()) {
                return b.getTag();
            }
        }
        return null;
    }
}
