/*
 * Holds no fields, so an instance carries nothing beyond its type.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.event;

public class EffectStrengthEvent {
}
