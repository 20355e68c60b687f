/*
 * A Button that flips a checked flag on each click and derives its drawable state from that flag.
 */
package net.alvetix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomToggleButton extends Button {

    protected boolean isChecked = false;

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Checked shows pressed, enabled and selected. Unchecked and focused falls back to the normal
     * state. Otherwise the state is empty.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] states;

        if (isChecked()) {
            states = PRESSED_ENABLED_SELECTED_STATE_SET;
        } else if (super.hasFocus()) {
            states = super.onCreateDrawableState(extraSpace);
        } else {
            states = EMPTY_STATE_SET;
        }

        return states;
    }

    @Override
    public boolean performClick() {
        // Flipped before super.performClick so click listeners already see the new value.
        isChecked = !isChecked;
        return super.performClick();
    }
}
