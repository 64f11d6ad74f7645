/*
 * Quartic ease-out, 1 - (t - 1)^4: fast start, slow finish; 0.5 maps to 0.9375.
 */
package com.torlerio.edgelighting.ui.widgets.miui;

import android.view.animation.Interpolator;

public class QuartEaseOutInterpolator implements Interpolator {
    public float getInterpolation(float t) {
        float t1 = t - 1.0f;
        return -((((t1 * t1) * t1) * t1) - 1.0f);
    }
}
