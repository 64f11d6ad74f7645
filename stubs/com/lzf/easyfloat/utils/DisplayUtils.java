// Stand-in for EasyFloat's DisplayUtils: screen size, navigation bar height and dp conversion.
package com.lzf.easyfloat.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    private static Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display(context).getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    /** The part of the real screen height the app can't use, i.e. the navigation bar shown now (0 if hidden). */
    public static int getNavigationBarCurrentHeight(Context context) {
        DisplayMetrics usable = new DisplayMetrics();
        display(context).getMetrics(usable);
        return Math.max(0, realMetrics(context).heightPixels - usable.heightPixels);
    }

    public static int dp2px(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
