package com.torlerio.edgelighting

import android.content.Context
import com.tencent.tinker.lib.tinker.Tinker
import org.robolectric.util.ReflectionHelpers

/** The App for every test: Tinker's instance is process-wide, so each new App starts without it. */
class TestApp : App() {
    override fun attachBaseContext(base: Context) {
        ReflectionHelpers.setStaticField(Tinker::class.java, "sInstance", null)
        super.attachBaseContext(base)
    }
}
