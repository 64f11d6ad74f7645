// Stand-in for AppUpdate's DownloadManager: downloads a newer APK with a progress notification and opens the installer.
package com.azhon.appupdate.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.azhon.appupdate.config.AppDownloadFileProvider;
import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.utils.ApkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private static final String TAG = "AppUpdate";
    private static final String CHANNEL = "appUpdate";
    private static final int NOTIFICATION_ID = 1011;
    private static DownloadManager instance;

    private Context context;
    private String apkName;
    private String apkUrl;
    private int smallIcon;
    private UpdateConfiguration configuration = new UpdateConfiguration();
    private int apkVersionCode;
    private String apkDescription = "";
    private boolean showNewerToast;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) instance = new DownloadManager();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public DownloadManager setApkName(String apkName) { this.apkName = apkName; return this; }

    public DownloadManager setApkUrl(String apkUrl) { this.apkUrl = apkUrl; return this; }

    public DownloadManager setSmallIcon(int smallIcon) { this.smallIcon = smallIcon; return this; }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) { this.configuration = configuration; return this; }

    public DownloadManager setApkVersionCode(int apkVersionCode) { this.apkVersionCode = apkVersionCode; return this; }

    public DownloadManager setApkDescription(String apkDescription) { this.apkDescription = apkDescription; return this; }

    public DownloadManager setShowNewerToast(boolean showNewerToast) { this.showNewerToast = showNewerToast; return this; }

    public void download() {
        final Context ctx = context;
        // For a newer version code, AppUpdate first shows its update dialog, whereas this stub
        // starts the download at once without asking.
        if (apkVersionCode <= ApkUtil.getVersionCode(ctx)) {
            if (showNewerToast) toast(ctx, "You are already using the newest version");
            return;
        }
        if (configuration.isShowBgdToast()) toast(ctx, "Downloading the update in the background");
        // AppUpdate can skip the download when a cached file matches a given MD5, but this stub
        // has no MD5 setting and always downloads over the cached file.
        final File apk = new File(ctx.getCacheDir(), apkName);
        final String url = apkUrl;
        final boolean forced = configuration.isForcedUpgrade();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "App update", NotificationManager.IMPORTANCE_LOW));
        }
        final Notification.Builder nb = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx))
                .setSmallIcon(smallIcon).setContentTitle(apkName).setContentText(apkDescription).setOngoing(true);
        new Thread(() -> {
            try {
                fetch(url, apk, nm, nb);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(AppDownloadFileProvider.uriFor(ctx, apk), AppDownloadFileProvider.APK_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A forced upgrade keeps its install notification until the update is installed.
                nm.notify(NOTIFICATION_ID, nb.setProgress(0, 0, false).setContentText("Download complete, tap to install")
                        .setOngoing(forced).setAutoCancel(!forced)
                        .setContentIntent(PendingIntent.getActivity(ctx, 0, install,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                ctx.startActivity(install);
            } catch (IOException e) {
                Log.e(TAG, "APK download failed: " + url, e);
                nm.notify(NOTIFICATION_ID, nb.setProgress(0, 0, false).setOngoing(false).setContentText("Download failed").build());
            }
        }, TAG).start();
    }

    private static void fetch(String url, File apk, NotificationManager nm, Notification.Builder nb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            long total = connection.getContentLengthLong(), done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    nm.notify(NOTIFICATION_ID, nb.setProgress(100, percent, total <= 0).build());
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void toast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
