/*
 * Shadows GLUtils so that full and partial texture uploads each append the bitmap's top-left pixel
 * to a shared static list, which tests clear before acting and compare afterwards. A second
 * counter tracks only the partial uploads. The png helper builds two-colour images whose halves
 * can be told apart in that list, and assetColours gives the expected sequence for the four
 * bundled theme images.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the top-left colour of every tile the renderers upload to GL. */
@Implements(GLUtils.class)
public class GlUploadShadow {
    /**
     * Static and shared by every test in the JVM, so each test clears it in setup; entries follow
     * the order of the uploads.
     */
    public static final List<Integer> uploads = new ArrayList<>();
    /**
     * Counts only texSubImage2D calls; the test that checks it resets it to zero itself.
     */
    public static int subUploads;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        uploads.add(bitmap.getPixel(0, 0));
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int x, int y, Bitmap bitmap) {
        uploads.add(bitmap.getPixel(0, 0));
        subUploads++;
    }

    /** A width x 2048 PNG, left half one colour and right half another. */
    public static byte[] png(int width, int left, int right) throws IOException {
        // The height is fixed at 2048; with width 4096 each half is 2048 square, and an odd width
        // leaves the last column unpainted.
        BufferedImage image = new BufferedImage(width, 2048, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Color(int, true) keeps the alpha byte of the ARGB value instead of forcing it opaque.
        g.setColor(new Color(left, true));
        g.fillRect(0, 0, width / 2, 2048);
        g.setColor(new Color(right, true));
        g.fillRect(width / 2, 0, width / 2, 2048);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static List<Integer> assetColours(Context context) throws IOException {
        List<Integer> colours = new ArrayList<>();
        // The tests compare this list directly with the uploads, so these four names follow the
        // order in which the default theme uploads them.
        for (String name : new String[]{"flower.jpg", "flower1.png", "flower2.png", "flower3.png"}) {
            try (InputStream in = context.getAssets().open(name)) {
                colours.add(BitmapFactory.decodeStream(in).getPixel(0, 0));
            }
        }
        return colours;
    }
}
