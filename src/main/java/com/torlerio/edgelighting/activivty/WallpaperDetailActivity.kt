/*
 * Shows a preview of a three-image live wallpaper and applies it through the app's wallpaper
 * service. onCreate reads the three image URLs from intent extras. handle3DItem downloads them one
 * after another on the IO dispatcher into the localUrlFile fields, then puts a
 * WallpaperPreviewView built from their paths into fmPreview and fades out fmMask. Tapping the set
 * button copies those files into the wallpaper directory and stores the copied paths in
 * AppSettings. It then either reports success, if this app's service is already the live
 * wallpaper, or opens the system live wallpaper screen.
 */
package com.torlerio.edgelighting.activivty

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.torlerio.edgelighting.R
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.utils.copyFile
import com.torlerio.edgelighting.utils.getWallpaperDir
import com.torlerio.edgelighting.utils.ignoringBatteryOptimizations
import com.lzf.easyfloat.utils.DisplayUtils
import com.talmeria.magicwallpaperhd.wallpaper.board.video.AppSettings
import com.talmeria.magicwallpaperhd.wallpaper.board.video.MyWallpaperService
import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.WallpaperSetSuccessEvent
import com.talmeria.magicwallpaperhd.wallpaper.board.video.gl.WallpaperPreviewView
import com.qmuiteam.qmui.util.QMUIDeviceHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class WallpaperDetailActivity : AppCompatActivity() {
    private lateinit var fmMask: FrameLayout
    private lateinit var fmPreview: FrameLayout
    private lateinit var btnSetWallpaper: TextView
    private lateinit var tvLoadingStatus: TextView
    /**
     * These stay null until the downloads finish, or after a failure. The set button is
     * disabled until the downloads end, so the wallpaper is not set with null paths meanwhile.
     */
    private var localUrlFile: File? = null
    private var localUrlFile2: File? = null
    private var localUrlFile3: File? = null

    /**
     * Holds the raw intent extras; any field is null when its extra is absent.
     */
    class Picture(
        val title: String?,
        val desc: String?,
        val thumbUrl: String?,
        val url: String?,
        val url2: String?,
        val url3: String?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_detail)

        fmPreview = findViewById(R.id.fmPreview)
        btnSetWallpaper = findViewById(R.id.btnSetWallpaper)
        fmMask = findViewById(R.id.fmMask)
        tvLoadingStatus = findViewById(R.id.tvLoadingStatus)

        btnSetWallpaper.setOnClickListener { setLiveWallpaper() }

        findViewById<View>(R.id.ivSettings).setOnClickListener { showBatterySaveTipDialog() }

        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }

        /**
         * Runs after the views are bound, because it reads btnSetWallpaper's layout params.
         */
        adjustBottomPadding()

        val picture = Picture(
            intent.getStringExtra("title"),
            intent.getStringExtra("desc"),
            intent.getStringExtra("thumbUrl"),
            intent.getStringExtra("url"),
            intent.getStringExtra("url2"),
            intent.getStringExtra("url3")
        )

        handle3DItem(picture)
    }

    private fun adjustBottomPadding() {
        // The cast requires the button's parent to be a FrameLayout. The margin is the navigation
        // bar height plus 14dp, for example 126px + 42px = 168px at density 3.
        val layoutParams = btnSetWallpaper.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin =
            DisplayUtils.getNavigationBarCurrentHeight(this) + DisplayUtils.dp2px(this, 14f)
    }

    override fun onDestroy() {
        // Detaches the preview view before the activity is torn down.
        fmPreview.removeAllViews()
        super.onDestroy()
    }

    private fun handle3DItem(picture: Picture) {
        btnSetWallpaper.isEnabled = false
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a slow download
        // cannot touch views afterwards.
        lifecycleScope.launch {
            val images = arrayListOf<String?>()

            // Each download blocks until it finishes. A failed one still adds a null entry, so
            // indices 0, 1 and 2 always match url, url2 and url3.
            withContext(Dispatchers.IO) {
                localUrlFile = downloadPictureSync(picture.url)
                images.add(localUrlFile?.absolutePath)
                localUrlFile2 = downloadPictureSync(picture.url2)
                images.add(localUrlFile2?.absolutePath)
                localUrlFile3 = downloadPictureSync(picture.url3)
                images.add(localUrlFile3?.absolutePath)
            }
            // Re-enabled even when every download failed; setLiveWallpaper then stores null paths.
            btnSetWallpaper.isEnabled = true

            // Back on the main thread here, so the views can be changed.
            fmPreview.removeAllViews()
            val wallpaperPreviewView = WallpaperPreviewView(this@WallpaperDetailActivity)
            wallpaperPreviewView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            wallpaperPreviewView.setWallPaths(images[0], images[1], images[2])

            // Only a failure of the first image triggers the warning toast.
            if (images[0] == null) {
                Toast.makeText(this@WallpaperDetailActivity, "加载图片失败，显示本地默认壁纸", Toast.LENGTH_LONG).show()
            }
            fmPreview.addView(wallpaperPreviewView)
            // The mask fades out over 800ms after a 100ms delay, revealing the preview.
            fmMask.animate().alpha(0f).setDuration(800).setStartDelay(100).start()
        }
    }

    /**
     * Blocks on Glide's future, which is why it is only called inside the IO context. Returns the
     * downloaded file at original size, or null when the URL is null or empty or when any
     * exception is thrown.
     */
    fun downloadPictureSync(url: String?): File? {
        if (!TextUtils.isEmpty(url)) {
            try {
                return Glide.with(this)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    private fun setLiveWallpaper() {
        // Copies each downloaded file into the wallpaper directory under a fixed name, overwriting
        // the previous set, so the stored paths do not point into Glide's cache.
        val copyUrlFile1 = localUrlFile?.let {
            val copyFile = File(getWallpaperDir(this), "url_file")
            it.copyFile(copyFile)
            copyFile
        }
        val copyUrlFile2 = localUrlFile2?.let {
            val copyFile = File(getWallpaperDir(this), "url_file2")
            it.copyFile(copyFile)
            copyFile
        }
        val copyUrlFile3 = localUrlFile3?.let {
            val copyFile = File(getWallpaperDir(this), "url_file3")
            it.copyFile(copyFile)
            copyFile
        }
        // A missing download is stored as a null path in its slot.
        AppSettings.getInstance().setWallPaths(copyUrlFile1?.absolutePath, copyUrlFile2?.absolutePath, copyUrlFile3?.absolutePath)
        // When this app's service is already the current live wallpaper, the new paths only need
        // announcing through the event; no system screen is opened.
        if (currentWallpaperLive()) {
            EventBus.getDefault().post(WallpaperSetSuccessEvent())
            AppSettings.getInstance().setWallSet(true)
            Toast.makeText(this, "设置成功,快去手机桌面看看吧~", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent()
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try {
            // The direct action preselects MyWallpaperService. The chooser fallback lists every
            // live wallpaper for the user to pick from.
            if (canDirectChangeLiveWallPaper()) {
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
                intent.putExtra(
                    "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                    ComponentName(packageName, MyWallpaperService::class.java.canonicalName!!)
                )
            } else {
                intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
            }
            // The outcome is checked in onActivityResult under REQUEST_SET_LIVE_WALLPAPER.
            this.startActivityForResult(intent, REQUEST_SET_LIVE_WALLPAPER)
        } catch (e: Exception) {
            Toast.makeText(this, "抱歉，您的手机无法自动打开动态壁纸预览设置页面，您可以尝试到系统动态壁纸中手动选择本APP来设置~", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SET_LIVE_WALLPAPER) {
            // Success is shown only on the direct path and only if the service is now current.
            // After the chooser nothing is shown.
            if (canDirectChangeLiveWallPaper() && currentWallpaperLive()) {
                Toast.makeText(this, "设置成功,快去手机桌面看看吧~", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun currentWallpaperLive(): Boolean {
        val wallpaperInfo = WallpaperManager.getInstance(this).wallpaperInfo
        // wallpaperInfo is null when a static wallpaper is set, which counts as not live.
        return wallpaperInfo != null && wallpaperInfo.serviceName == MyWallpaperService::class.java.canonicalName
    }

    private fun canDirectChangeLiveWallPaper(): Boolean {
        // True when at least one activity handles the direct change action.
        return applicationContext.packageManager.queryIntentActivities(Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"), PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }

    private fun showBatterySaveTipDialog() {
        AlertDialog.Builder(this)
            .setTitle("解决MIUI动态壁纸冻结问题")
            .setMessage("由于MIUI系统省电策略，软件在后台一段时间后会出现AOD壁纸被冻结的问题，您需要设置【省电策略】为【无限制】即可解决~")
            .setPositiveButton("去设置") { _, _ ->
                ignoringBatteryOptimizations(this)
                // Recording this flag stops onBackPressed from showing the dialog again.
                mmkv.encode("has_known_wallpaper_problem", true)
            }
            .setNegativeButton("下次") { _, _ -> finish() }
            .show()
    }

    override fun onBackPressed() {
        // On MIUI, every back press shows the tip instead of leaving until the user has chosen the
        // positive button once.
        if (QMUIDeviceHelper.isMIUI() && !mmkv.decodeBool("has_known_wallpaper_problem", false)) {
            showBatterySaveTipDialog()
        } else {
            super.onBackPressed()
        }
    }
}
