package com.torlerio.edgelighting.utils

import android.content.Context
import com.tencent.tinker.lib.tinker.Tinker

object FlutterPatchUtils {
    /**
     * Path of the resource apk of the patch Tinker has loaded, or null while no loaded patch
     * holds resources.
     */
    fun findAssetsFromTinker(context: Context): String? {
        val tinker = Tinker.with(context)
        if (!tinker.isTinkerLoaded) return null
        return tinker.tinkerLoadResultIfPresent?.resourceFile?.takeIf { it.isFile }?.absolutePath
    }
}
