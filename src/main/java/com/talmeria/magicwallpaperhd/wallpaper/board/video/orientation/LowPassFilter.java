package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

/**
 * Held by the providers for smoothing; they only construct it, so it has no members yet.
 */
public class LowPassFilter {
}
