package com.torlerio.edgelighting.ui.widgets.oneui3.view;

import android.content.Context;
import android.util.AttributeSet;

import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.BoomerangEffectView;

/**
 * Base style: the boomerang strokes in the main colour, run again each time a run ends while shown.
 */
public class EdgeLightNotiEffectView extends BoomerangEffectView {
    private boolean mShowing;

    public EdgeLightNotiEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show() {
        mShowing = true;
        super.show();
    }

    @Override
    public void hide() {
        mShowing = false;
        super.hide();
    }

    @Override
    public void stopEffect() {
        if (mShowing) {
            startEffect();
        } else {
            super.stopEffect();
        }
    }
}
