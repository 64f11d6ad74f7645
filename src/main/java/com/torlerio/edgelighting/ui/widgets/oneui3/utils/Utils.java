package com.torlerio.edgelighting.ui.widgets.oneui3.utils;

import com.torlerio.edgelighting.AppLikeKt;

public class Utils {

    /**
     * A screen radius of 0 (or none stored yet) means square screen corners.
     */
    public static boolean isRectangleEdgeEffect() {
        Float radius = AppLikeKt.getEventViewModel().getEdgeScreenRadiusChangeEvent().getValue();
        return radius == null || radius <= 0f;
    }
}
