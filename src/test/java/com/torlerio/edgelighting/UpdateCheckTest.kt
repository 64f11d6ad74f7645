/*
 * Runs the Flutter checkAppUpdate host call end to end against a BackendServer on a free local
 * port. The server answers from a release.properties that the test writes, and serves the APK and
 * patch files beside it. Three checks run in order on one activity: a newer APK with a new patch,
 * the same patch again, and a patch whose download fails. Each check changes the release file or
 * mmkv first, then waits for a visible effect. waitFor() pumps the main looper while the download
 * threads run, so the callbacks they post reach the app.
 */
package com.torlerio.edgelighting

import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.tencent.tinker.lib.service.TinkerPatchService
import com.torlerio.edgelighting.activivty.MainActivity
import com.torlerio.edgelighting.tinker.TinkerResultService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** checkAppUpdate against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Polls the condition every 50 ms for at most 20 s and idles the main looper each round; on
     * timeout check() throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun newerApkIsDownloadedAndNewPatchFetchedOnceAndInstalled() {
        val dir = tmp.newFolder()
        File(dir, "app_update.apk").writeText("apk-bytes")
        File(dir, "app_patcher.apk").writeText("patch-bytes")
        val release = File(dir, "release.properties")
        // The server reloads this file on every request, so rewriting it changes the next answer
        // without a restart; patchTinkerId must equal the tinker_id query or the server leaves the
        // patch fields out.
        fun release(apkVersionCode: Int, restartApp: Boolean) = release.writeText(
            "apkVersionCode=$apkVersionCode\napkUrl=app_update.apk\npatchTinkerId=tinker_id_20220224\n" +
                "patcherUrl=app_patcher.apk\nforcePatch=true\nrestartApp=$restartApp\n")
        release(20220301, true)
        val server = BackendServer.start(0, release, File(dir, "feedback.log"))
        System.setProperty("backend.url", "http://127.0.0.1:${server.port()}")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val app = shadowOf(activity.application)
            val check = BasicMessageChannel(activity.flutterEngine.dartExecutor,
                "dev.flutter.pigeon.HostAPI.checkAppUpdate", StandardMessageCodec.INSTANCE)
            // An empty stored patcher_url differs from the URL the server returns, and the test
            // expects that patch to be fetched and installed.
            mmkv.encode("patcher_url", "")
            val apk = File(activity.application.cacheDir, "app_update.apk")
            val patch = File(activity.externalCacheDir, "app_patcher.apk")
            val patchStarts = { app.allStartedServices.filter { it.component?.className == TinkerPatchService::class.java.name } }
            check.send(arrayListOf(false))
            waitFor { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW && patchStarts().isNotEmpty() }
            assertEquals("apk-bytes", apk.readText())
            assertEquals("patch-bytes", patch.readText())
            assertEquals("http://127.0.0.1:${server.port()}/app_patcher.apk", mmkv.decodeString("patcher_url"))
            assertEquals(patch.absolutePath, TinkerPatchService.getPatchPathExtra(patchStarts()[0]))
            // The manifest declares the started service, as the system requires.
            assertEquals(TinkerPatchService::class.java.name, activity.packageManager.resolveService(patchStarts()[0], 0)?.serviceInfo?.name)
            assertEquals(TinkerResultService::class.java.name, TinkerPatchService.getPatchResultExtra(patchStarts()[0]))

            patch.delete()
            app.clearStartedServices()
            // The patchTinkerId is unchanged, so the server returns the same patcherUrl that is
            // now stored; the test expects no second download and no patch service start.
            release(20220224, false)
            check.send(arrayListOf(false))
            // restartApp turning false marks the second answer as handled; the default true keeps
            // the wait going while the key is absent.
            waitFor { !mmkv.decodeBool("restartApp", true) }
            assertFalse(patch.exists())
            assertEquals(listOf<Intent>(), patchStarts())

            // A failed patch download leaves no file behind for a later check to install.
            File(dir, "app_patcher.apk").delete()
            // "old" differs from the served URL, so a download is expected, and it gets a 404
            // because the file was just deleted.
            mmkv.encode("patcher_url", "old")
            check.send(arrayListOf(false))
            waitFor { mmkv.decodeString("patcher_url") == "" }
            assertFalse(patch.exists())
        } finally {
            server.stop()
            System.clearProperty("backend.url")
        }
    }
}
