// Stand-in for the PinLockView library's IndicatorDots (com.andrognito.pinlockview), which no
// registry serves: a row of 4 dots, filled as digits are entered on the attached PinLockView, in
// the colour of its keys' text.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (14 * density);
        int margin = (int) (8 * density);
        for (int i = 0; i < PinLockView.PIN_LENGTH; i++) {
            View dot = new View(context);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
    }

    void updateDots(int filled, int color) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setStroke((int) (2 * density), color);
            oval.setColor(i < filled ? color : Color.TRANSPARENT);
            getChildAt(i).setBackground(oval);
        }
    }
}
