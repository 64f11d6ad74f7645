/*
 * Holds the request code that WallpaperDetailActivity uses to start and recognise the system live
 * wallpaper screen.
 */
@file:JvmName("WallpaperDetailActivityKt")

package com.torlerio.edgelighting.activivty

const val REQUEST_SET_LIVE_WALLPAPER = 1000
