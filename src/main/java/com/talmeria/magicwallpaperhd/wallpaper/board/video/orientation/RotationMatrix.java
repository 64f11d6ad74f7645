/*
 * Holds a 16-float matrix that starts as the identity, plus static index tables that map positions
 * between 4x4 and 3x3 float layouts.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

public class RotationMatrix {

    public float[] matrix;
    private boolean initialized;

    /**
     * Java reads literals with a leading zero, such as 07, as octal; their value matches decimal
     * only up to 7, so 8 and 9 are written without it.
     */
    private static final int[] INDEX_4X4 = {00, 01, 02, 03, 04, 05, 06, 07, 8, 9, 10, 11, 12, 13, 14, 15};

    private static final int[] INDEX_4X4_TRANSPOSE = {00, 04, 8, 12, 01, 05, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};

    public static final int[] INDEX_4X4_MIXED = {0, 4, 8, 1, 5, 9, 2, 6, 10};

    public static final int[] INDEX_3X3_SEQUENTIAL = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    public static final int[] INDEX_3X3_SKIP = {0, 1, 2, 4, 5, 6, 8, 9, 10};

    public static final int[] INDEX_3X3_TRANSPOSE = {0, 3, 6, 1, 4, 7, 2, 5, 8};

    public RotationMatrix() {
        this.matrix = new float[16];
        this.initialized = true;
        MatrixUtil.setIdentity(this.matrix, 0);
    }
}
