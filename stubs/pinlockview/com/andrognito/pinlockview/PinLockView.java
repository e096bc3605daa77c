// Stand-in for the PinLockView library's keypad (com.andrognito.pinlockview), which no registry
// serves. Keys 1-9, 0 and a delete key collect a 4-digit PIN; the listener hears every change,
// the return to empty and the completed PIN; attached IndicatorDots show how many digits are in.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PinLockView extends LinearLayout {

    static final int PIN_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};

    private final List<TextView> digitKeys = new ArrayList<TextView>();
    private TextView deleteKey;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots indicatorDots;
    private int textColor;

    /**
     * The PIN length is fixed at 4 here, and the XML attributes go only to LinearLayout, unlike
     * the library's PinLockView, which reads its pin length and keypad settings from those
     * attributes.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (60 * density);
        int margin = (int) (6 * density);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            final String key = KEYS[i];
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            button.setText(key);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
            if (key.length() == 0) {
                continue;
            }
            if (key.equals("⌫")) {
                deleteKey = button;
                button.setContentDescription("Effacer");
            } else {
                digitKeys.add(button);
            }
            textColor = button.getCurrentTextColor();
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == deleteKey) {
                        delete();
                    } else {
                        type(key);
                    }
                }
            });
        }
    }

    private void type(String digit) {
        if (pin.length() == PIN_LENGTH) {
            return;
        }
        pin = pin + digit;
        updateDots();
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == PIN_LENGTH) {
                listener.onComplete(pin);
            }
        }
    }

    private void delete() {
        if (pin.length() == 0) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        updateDots();
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == 0) {
                listener.onEmpty();
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDots(pin.length(), textColor);
        }
    }

    public void attachIndicatorDots(IndicatorDots mIndicatorDots) {
        indicatorDots = mIndicatorDots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        for (TextView key : digitKeys) {
            key.setTextColor(textColor);
        }
        deleteKey.setTextColor(textColor);
        updateDots();
    }

    public void setButtonBackgroundDrawable(Drawable buttonBackgroundDrawable) {
        for (TextView key : digitKeys) {
            key.setBackground(buttonBackgroundDrawable.getConstantState().newDrawable().mutate());
        }
    }

    public void resetPinLockView() {
        pin = "";
        updateDots();
    }
}
