/*
 * Builds a horizontal row in code: a minus button, a numeric text field that takes the spare
 * width, and a plus button. The text field is the only store of the value. Both buttons read it
 * through getValue, step it by STEP and write it back through setValue, so typed text and button
 * steps always agree. setEnabled passes the enabled state down to all three children.
 */
package de.melvanex.whoscalling.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number field for a value in milliseconds, with − and + buttons that step it by 100 and not
 * below 0.
 */
public class SpinEdit extends LinearLayout {
    /**
     * Amount added or taken per button press; minus clamps at 0, and plus has no upper bound.
     */
    private static final int STEP = 100;

    private final Button buttonMinus;
    private final EditText editValue;
    private final Button buttonPlus;

    public SpinEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        buttonMinus = new Button(context);
        buttonMinus.setText("\u2212");

        editValue = new EditText(context);
        // TYPE_CLASS_NUMBER without the signed flag asks for a digit keyboard with no sign key.
        editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        editValue.setGravity(Gravity.CENTER);

        buttonPlus = new Button(context);
        buttonPlus.setText("+");

        addView(buttonMinus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the field fill whatever space the two buttons leave.
        addView(editValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(buttonPlus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: 50 gives -50, which is clamped to 0; 250 gives 150.
                int value = getValue() - STEP;
                if (value < 0) {
                    value = 0;
                }
                setValue(value);
            }
        });

        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: an empty field reads as 0 and becomes 100.
                setValue(getValue() + STEP);
            }
        });
    }

    public void setValue(int value) {
        editValue.setText(String.valueOf(value));
    }

    /**
     * A field that holds no number gives 0.
     */
    public int getValue() {
        // Empty text, or digits beyond the int range, throw NumberFormatException and so read as
        // 0; the next step then starts from 0.
        try {
            return Integer.parseInt(editValue.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children keep their own enabled state, so each is set by hand; otherwise the buttons
        // could still change the value of a disabled control.
        super.setEnabled(enabled);
        buttonMinus.setEnabled(enabled);
        editValue.setEnabled(enabled);
        buttonPlus.setEnabled(enabled);
    }
}
