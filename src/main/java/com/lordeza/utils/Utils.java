/*
 * Static UI and device helpers: toasts, the device's `ANDROID_ID`, the app version name,
 * background colors from color resources, and state-dependent drawables and color lists. A
 * `StateListDrawable` or `ColorStateList` uses the first entry whose state set matches. Every
 * selector therefore adds its empty state set last, as the fallback for all other states.
 */
package com.lordeza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class Utils {
    public static final void showToast(final Context activity, final String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static final String getDeviceID(Context activity) {
        // Reads the platform's per-device `ANDROID_ID` string from secure settings.
        return android.provider.Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static final String getVersionName(Context activity) {
        PackageInfo pInfo = null;
        try {
            // Flags 0 requests only the basic package info, which includes `versionName`.
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    public static void setButtonBackgroundColor(Context context, Button buttom, int color) {
        // `color` is a color resource id, not an ARGB value. Below API 23 the one-argument
        // `getColor` is used; from 23 the themed overload is called with no theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            buttom.setBackgroundColor(context.getResources().getColor(color));
        } else {
            buttom.setBackgroundColor(context.getResources().getColor(color, null));
        }

    }

    /**
     * Same resolution as the Button overload, for a `TextView`.
     */
    public static void setButtonBackgroundColor(Context context, TextView buttom, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            buttom.setBackgroundColor(context.getResources().getColor(color));
        } else {
            buttom.setBackgroundColor(context.getResources().getColor(color, null));
        }

    }

    /**
     * `normal` and `selected` are drawable resource ids. `normal` must decode to a
     * `BitmapDrawable` for the cast below.
     */
    public static Drawable setDrawableSelector(Context context, int normal,
                                               int selected) {

        Drawable normal_re = ContextCompat.getDrawable(context, normal);
        Drawable pressed_re = ContextCompat.getDrawable(context, selected);

        Bitmap normalBitmap = ((BitmapDrawable) normal_re).getBitmap();

        // Creates a blank bitmap the size of the normal image to hold a faded copy of it.
        Bitmap pressedBitmap = Bitmap.createBitmap(normal_re.getIntrinsicWidth(),
                normal_re.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pressedBitmap);
        Paint p = new Paint();

        // Alpha 126 of 255 draws the copy at about 49% opacity.
        p.setAlpha(126);
        canvas.drawBitmap(normalBitmap, 0, 0, p);

        Drawable dd = new BitmapDrawable(context.getResources(), pressedBitmap);

        StateListDrawable drawable = new StateListDrawable();
        // Order matters here. A selected view shows the `selected` drawable even when enabled. An
        // enabled, unselected view shows the faded copy. A view that is neither enabled nor
        // selected matches no entry.
        drawable.addState(new int[]{android.R.attr.state_selected}, pressed_re);
        drawable.addState(new int[]{android.R.attr.state_enabled}, dd);

        return drawable;
    }

    /**
     * A checked view shows `selectioned`; the empty set matches any other state and shows
     * `normal`.
     */
    public static StateListDrawable selectorRadioImage(Context context, Drawable normal, Drawable selectioned) {
        //CREATE BACKGROUND STATES FOR THE BUTTON
        StateListDrawable background = new StateListDrawable();

        //DRAWABLE TO USE WHEN CHECKED
        background.addState(new int[] {android.R.attr.state_checked},
                selectioned);

        //DRAWABLE TO USE WHEN "NORMAL" meaning NOT checked
        background.addState(new int[] { },
                normal);

        return background;
    }

    /**
     * `normal` and `pressed` are ARGB color ints, wrapped in `ColorDrawable`s, not resource ids.
     */
    public static StateListDrawable selectorRadioButton(Context context, int normal, int pressed) {
        //CREATE BACKGROUND STATES FOR THE BUTTON
        StateListDrawable background = new StateListDrawable();

        //DRAWABLE TO USE WHEN CHECKED
        background.addState(new int[] {android.R.attr.state_checked},
                new ColorDrawable(pressed));

        //DRAWABLE TO USE WHEN "NORMAL" meaning NOT checked
        background.addState(new int[] { },
                new ColorDrawable(normal));

        return background;
    }

    /**
     * A checked view gets the `pressed` color; any other state falls through to `normal`.
     */
    public static ColorStateList selectorRadioText(Context context, int normal, int pressed) {
        //CREATE TEXT COLOR STATES FOR THE textview
        ColorStateList background = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_checked }, // Checked
                        new int[] {} // Normal
                },
                new int[] {
                        pressed,
                        normal
                }
        );

        return background;
    }

    /**
     * Same checked/fallback pairing as `selectorRadioImage`, but without a context.
     */
    public static StateListDrawable selectorRadioDrawable( Drawable normal, Drawable pressed) {
        //CREATE BACKGROUND STATES FOR THE BUTTON
        StateListDrawable background = new StateListDrawable();

        //DRAWABLE TO USE WHEN CHECKED
        background.addState(new int[] {android.R.attr.state_checked},
                pressed);

        //DRAWABLE TO USE WHEN "NORMAL" meaning NOT checked
        background.addState(new int[] { },
                normal);

        return background;
    }

    /**
     * Keys on the pressed state rather than checked. `normal` and `selected` are ARGB ints.
     */
    public static StateListDrawable selectorBackgroundColor(Context context, int normal, int selected) {

        //CREATE BACKGROUND STATES FOR THE BUTTON
        StateListDrawable background = new StateListDrawable();

        //DRAWABLE TO USE WHEN PRESSED
        background.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(selected));

        //DRAWABLE TO USE WHEN "NORMAL" meaning NOT pressed
        background.addState(new int[] { },
                new ColorDrawable(normal));

        return background;
    }

    /**
     * A pressed view shows `pressed`; every other state shows `normal`.
     */
    public static StateListDrawable selectorBackgroundDrawable(Drawable normal, Drawable pressed) {

        //CREATE BACKGROUND STATES FOR THE BUTTON
        StateListDrawable background = new StateListDrawable();

        //DRAWABLE TO USE WHEN PRESSED
        background.addState(new int[] {android.R.attr.state_pressed},
                pressed);

        //DRAWABLE TO USE WHEN "NORMAL" meaning NOT pressed
        background.addState(new int[] { },
                normal);

        return background;
    }


    /**
     * Text color switches to `selected` while pressed and stays `normal` otherwise.
     */
    public static ColorStateList selectorText(Context context, int normal, int selected) {
        //CREATE TEXT COLOR STATES FOR THE textview
        ColorStateList background = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed }, // Pressed
                        new int[] {} // Normal
                },
                new int[] {
                        selected,
                        normal
                }
        );

        return background;
    }

}
