/*
 * Hosts the Flutter UI and can load Flutter assets from a Tinker patch archive instead of the
 * installed APK. It shows edge lighting when created, registers the pigeon plugin on the engine,
 * and serves patch assets through the getAssets and createPackageContext overrides. checkAppUpdate
 * sends the manifest Tinker ID to the backend, then passes the reply to upgradeAPP and, depending
 * on version codes, to upgradePatcher. upgradePatcher keeps its state in mmkv under patcher_url
 * and restartApp between checks.
 */
package com.torlerio.edgelighting.activivty

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Bundle
import android.util.Log
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.manager.DownloadManager
import com.azhon.appupdate.utils.ApkUtil
import com.torlerio.edgelighting.R
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.model.ResultData
import com.torlerio.edgelighting.model.Version
import com.torlerio.edgelighting.plugin.FlutterPigeonPlugin
import com.torlerio.edgelighting.utils.FlutterPatchUtils
import com.torlerio.edgelighting.utils.showEdgeLightingWhenMusicPlaying
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.io.FileOutputStream

class MainActivity : FlutterActivity() {

    /**
     * Asset manager built from the patch archive. Once it is set, every later getAssets call
     * reuses it; while it is null, each call looks for the patch again.
     */
    private var asset: AssetManager? = null

    private val updateTag = "UpgradeLogic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showEdgeLightingWhenMusicPlaying()
    }

    /**
     * Passes this activity to the plugin it adds to every engine configured here.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(FlutterPigeonPlugin(this))
    }

    /**
     * 替换资源文件目录
     */
    override fun createPackageContext(packageName: String, flags: Int): Context {
        // Any package name or flags return this activity, so resources fetched through such a
        // context go through the getAssets override below.
        return this
    }

    /**
     * 替换资源文件资源对象
     */
    override fun getAssets(): AssetManager {
        // Path of the patch archive holding Flutter assets, or null when none is found.
        val path: String? = FlutterPatchUtils.findAssetsFromTinker(this)
        if (asset == null && (path != null) && File(path).exists()) {
            // Parses the archive as a package. Setting publicSourceDir to the archive path makes
            // getResourcesForApplication load resources from that file rather than the installed
            // APK.
            val packageArchiveInfo = packageManager.getPackageArchiveInfo(
                path,
                PackageManager.GET_ACTIVITIES
            )
            val info: ApplicationInfo? = packageArchiveInfo?.applicationInfo
            info?.publicSourceDir = path
            asset = info?.let { packageManager.getResourcesForApplication(it).assets }
        }
        if (asset == null) {
            Log.e("FlutterLogic", "使用默认的资源文件, 路径:flutter_assets")
        } else {
            Log.e("FlutterLogic", "使用补丁中的的资源文件, 路径:$path")
        }
        // Falls back to the APK's own assets when there is no patch archive or it could not be
        // parsed.
        return asset ?: super.getAssets()
    }

    /**
     * 检查升级信息
     */
    fun checkAppUpdate(showNewerToast: Boolean) {
        val tinkerID = ShareTinkerInternals.getManifestTinkerID(this)
        // The base address comes from the backend.url system property, with a built-in default.
        // The Tinker ID is sent as tinker_id, and ResultDataDeserializer parses the reply before
        // the callback runs.
        Fuel.get(
            System.getProperty("backend.url", "https://203.0.113.10:8004") + "/api/check_update",
            listOf("tinker_id" to tinkerID)
        ).responseObject(ResultDataDeserializer(Gson())) { result ->
            result.fold(success = { data: ResultData<Version> ->
                if (data.code == 200) {
                    // upgradeAPP runs on every 200 reply. For the patch, if the server's APK is
                    // newer (server 12, installed 11), upgradePatcher runs only when forcePatch is
                    // set. Otherwise (server 11, installed 11) it always runs.
                    upgradeAPP(data, showNewerToast)
                    if (data.data.apkVersionCode > ApkUtil.getVersionCode(this)) {
                        if (data.data.forcePatch) upgradePatcher(tinkerID, data)
                    } else {
                        upgradePatcher(tinkerID, data)
                    }
                } else Log.e(updateTag, data.message)
            }, failure = { error: FuelError ->
                Log.e(updateTag, "获取更新信息失败, ${error.message}")
            })
        }
    }

    private fun upgradePatcher(tinkerId: String, resultData: ResultData<Version>) {
        val patcherUrl = resultData.data.patcherUrl
        // A null or blank URL means there is no patch to apply.
        if (patcherUrl.isNullOrBlank()) return
        Log.e(updateTag, "补丁需要升级, 补丁ID: $tinkerId")
        val localPatcherUrl = mmkv.decodeString("patcher_url")
        val patcherFile = File(externalCacheDir, "app_patcher.apk")
        // This is saved before the URL comparison, so restartApp is stored even when no patch gets
        // installed.
        mmkv.encode("restartApp", resultData.data.restartApp)
        // Stored URL A and server URL B start an update; two equal URLs skip it.
        if (localPatcherUrl != patcherUrl) {
            Log.e(updateTag, "本地补丁Url和服务端不一致，开始更新补丁")
            // 如果本地文件存在, 则无需下载
            if (patcherFile.exists() && patcherFile.isFile) {
                Log.e(updateTag, "补丁文件已存在，不需要重新下载")
                if (patcherFile.exists()) {
                    Log.e(updateTag, "正在使用本地补丁文件更新中..")
                    TinkerInstaller.onReceiveUpgradePatch(
                        applicationContext, patcherFile.absolutePath
                    )
                }
            } else {
                Log.e(updateTag, "本地补丁文件不存在，开始下载补丁文件")
                // Opening the stream creates or truncates the file at once, before any bytes
                // arrive.
                val outputStream = FileOutputStream(patcherFile)
                // Fuel writes the response body into the open stream. patcher_url is recorded only
                // after a successful download, so after a failure the next check tries again.
                Fuel.download(patcherUrl).streamDestination { _, request ->
                    outputStream to { request.body.toStream() }
                }.response { result ->
                    result.fold(success = {
                        Log.e(updateTag, "写入补丁Url到本地: $patcherUrl")
                        mmkv.encode("patcher_url", patcherUrl)
                        Log.e(updateTag, "补丁文件下载完毕，开始更新")
                        if (patcherFile.exists() && patcherFile.isFile) {
                            TinkerInstaller.onReceiveUpgradePatch(
                                applicationContext, patcherFile.absolutePath
                            )
                        }
                    }, failure = {
                        Log.e(updateTag, "补丁文件下载出错")
                        // A later check would take an empty or partial file for the patch.
                        patcherFile.delete()
                        // 如果有出错, 则清除当前将要下载的URL
                        Log.e(updateTag, "清除本地补丁Url")
                        mmkv.encode("patcher_url", "")
                    })
                }
            }
        } else {
            Log.e(updateTag, "本地补丁Url和服务端一致，不需要更新补丁")
        }
    }

    /**
     * Hands the APK URL, version code, description and forced flag to DownloadManager, which runs
     * the download. The background toast is off, and showNewerToast comes from the caller.
     */
    private fun upgradeAPP(resultData: ResultData<Version>, showNewerToast: Boolean) {
        Log.e(updateTag, "APP需要升级")
        Log.e(updateTag, "升级地址: ${resultData.data.apkUrl}")
        val manager = DownloadManager.getInstance(this)
        val configuration = UpdateConfiguration()
        configuration.setForcedUpgrade(resultData.data.forcedUpgrade)
        Log.e(updateTag, "是否需要强制更新: ${configuration.isForcedUpgrade}")
        configuration.setShowBgdToast(false)
        manager.setApkName("app_update.apk")
            .setApkUrl(resultData.data.apkUrl)
            .setSmallIcon(R.drawable.ic_launcher)
            .setConfiguration(configuration)
            .setApkVersionCode(resultData.data.apkVersionCode)
            .setApkDescription(resultData.data.apkDescription)
            .setShowNewerToast(showNewerToast)
            .download()
        Log.e(updateTag, "正在升级中...")
    }

}
