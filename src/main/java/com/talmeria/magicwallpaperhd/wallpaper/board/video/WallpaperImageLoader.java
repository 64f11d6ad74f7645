/*
 * Gives one lazily created, process-wide WallpaperImageLoader, built with double-checked locking.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import com.nostra13.universalimageloader.core.ImageLoader;

public class WallpaperImageLoader extends ImageLoader {

  /**
   * volatile makes sure a thread that sees a non-null instance also sees it fully constructed.
   */
  private static volatile WallpaperImageLoader instance;

  public static WallpaperImageLoader getInstance() {
    if (instance == null) {
      // The second null check inside the lock stops two threads that both passed the first check
      // from each creating an instance.
      synchronized (ImageLoader.class) {
        if (instance == null) {
          instance = new WallpaperImageLoader();
        }
      }
    }
    return instance;
  }
}
