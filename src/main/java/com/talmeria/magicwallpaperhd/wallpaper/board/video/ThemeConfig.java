package com.talmeria.magicwallpaperhd.wallpaper.board.video;

/**
 * Layers of the loaded wallpaper; a 4k layer is 4096 wide and carries its displacement map.
 */
public class ThemeConfig {
    public boolean defaultTheme;
    public boolean first4k;
    public boolean hasSecond;
    public boolean second4k;
    public boolean hasThird;
    public boolean third4k;
}
