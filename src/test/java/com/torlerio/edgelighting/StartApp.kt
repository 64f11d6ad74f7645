package com.torlerio.edgelighting

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import com.torlerio.edgelighting.activivty.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/**
 * The start (README), not a test: launches the app as a launcher tap does, runs the main looper a
 * few seconds and prints what is on screen. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}; AppLike made by Tinker: ${AppLike.instance === app}")
        // As the system does on process start, before the first activity.
        startProcessLifecycle()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher intent: $launch")
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        println("Activity on screen: ${activity.javaClass.name}, title \"${activity.title}\"")
        printWindows()
        // The Dart home screen asks for the overlay permission; the user grants it.
        ShadowSettings.setCanDrawOverlays(true)
        val messenger = (activity as MainActivity).flutterEngine!!.dartExecutor
        BasicMessageChannel(messenger, "dev.flutter.pigeon.HostAPI.requestFloatWindowPermission", StandardMessageCodec.INSTANCE)
            .send(listOf("HomeController")) { println("HostAPI.requestFloatWindowPermission answered $it") }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        printWindows()
    }

    private fun printWindows() {
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        println("Windows: ${roots.size}")
        roots.forEach { print(it, "  ") }
    }

    private fun print(view: View, indent: String) {
        val visible = if (view.visibility == View.VISIBLE) "visible" else "hidden"
        println("$indent${view.javaClass.name} ${view.width}x${view.height} $visible")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
