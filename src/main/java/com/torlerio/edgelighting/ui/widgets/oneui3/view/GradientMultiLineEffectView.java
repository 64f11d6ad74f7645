package com.torlerio.edgelighting.ui.widgets.oneui3.view;

import android.content.Context;
import android.util.AttributeSet;

import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.FluidEffectView;

/**
 * Multi-line style: the fluid gradient strokes. With LINE_COLOR_MAIN the lines take the main
 * colour, with any other type they keep their own colours.
 */
public class GradientMultiLineEffectView extends FluidEffectView {
    public static final int LINE_COLOR_MAIN = 2;
    private int mLineColorType;

    public GradientMultiLineEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineColorType(int type) {
        mLineColorType = type;
    }

    @Override
    public void setMainColor(int color) {
        if (mLineColorType == LINE_COLOR_MAIN) super.setMainColor(color);
    }
}
