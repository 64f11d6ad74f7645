package com.torlerio.edgelighting

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import com.tencent.tinker.lib.tinker.Tinker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The App for every test: Tinker's instance is process-wide, so each new App starts without it. */
class TestApp : App() {
    override fun attachBaseContext(base: Context) {
        ReflectionHelpers.setStaticField(Tinker::class.java, "sInstance", null)
        super.attachBaseContext(base)
    }

    companion object {
        /** Starts a fresh App as the system would: attachBaseContext (Tinker makes AppLike), then onCreate. */
        fun start(): App {
            val app = TestApp()
            ReflectionHelpers.callInstanceMethod<Any>(app, "attachBaseContext",
                ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext))
            app.onCreate()
            return app
        }
    }
}

/**
 * The system creates the manifest's providers as the process starts; Robolectric creates one only
 * when it is first asked for. This creates ProcessLifecycleOwnerInitializer as the manifest gives it.
 */
fun startProcessLifecycle() {
    val app = RuntimeEnvironment.getApplication()
    val provider = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!
        .single { it.name.endsWith(".ProcessLifecycleOwnerInitializer") }
    Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
}
