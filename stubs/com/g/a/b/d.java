// Stand-in for an obfuscated image-loader base class (com.g.a.b.d) that WallpaperImageLoader extends.
package com.g.a.b;

public class d {
    protected d() {
    }
}
