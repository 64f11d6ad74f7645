/*
 * Serves two generated PNGs from an in-process HTTP server on a free loopback port, opens
 * WallpaperDetailActivity with their URLs and waits until the preview frame gets a child view. It
 * then checks the downloaded files, the paths handed to the preview renderer and the colours that
 * renderer uploads. It also checks the set-wallpaper button: it stores paths and opens the live
 * wallpaper picker, or, when the service is already the live wallpaper, posts
 * WallpaperSetSuccessEvent, marks the wallpaper set and shows a toast. Further tests cover a
 * failed first download, the disabled button while a download is pending, and a battery
 * optimisation tip; the test subscribes itself to EventBus to count set events.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.util.QMUIDeviceHelper;
import com.sun.net.httpserver.HttpServer;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.WallpaperSetSuccessEvent;
import com.torlerio.edgelighting.AppLikeKt;
import com.torlerio.edgelighting.R;
import com.torlerio.edgelighting.activivty.WallpaperDetailActivity;
import com.torlerio.edgelighting.utils.UtilsKt;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlUploadShadow.class)
public class WallpaperDetailActivityTest {
    /**
     * Top-left colours: LEFT and MASK are the two halves of the wide image, and PLAIN fills the
     * narrow one.
     */
    private static final int LEFT = 0xFF112233, MASK = 0xFF00FF00, PLAIN = 0xFF778899;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by request path; any other path gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private int setEvents;

    @Before
    public void setUp() throws Exception {
        served.put("/wide.png", GlUploadShadow.png(4096, LEFT, MASK));
        served.put("/plain.png", GlUploadShadow.png(2048, PLAIN, PLAIN));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server there is no response body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppSettings.instance = null;
        AppSettings.init(app);
        GlUploadShadow.uploads.clear();
        // Registered so onWallpaperSet counts the events the activity posts; tearDown unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
        // Glide keeps a process-wide instance, so tearing it down stops one test's requests and
        // caches from reaching the next.
        Glide.tearDown();
    }

    @Subscribe
    public void onWallpaperSet(WallpaperSetSuccessEvent event) {
        setEvents++;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round, until
     * the preview view is added; it returns the activity even if that never happens.
     */
    private WallpaperDetailActivity open(String url, String url2) throws InterruptedException {
        Intent intent = new Intent(app, WallpaperDetailActivity.class)
                .putExtra("title", "Sky").putExtra("url", url).putExtra("url2", url2);
        WallpaperDetailActivity activity = Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get();
        FrameLayout preview = activity.findViewById(R.id.fmPreview);
        for (int i = 0; i < 400 && preview.getChildCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static GLSurfaceView.Renderer previewRenderer(WallpaperDetailActivity activity) {
        FrameLayout preview = activity.findViewById(R.id.fmPreview);
        // The preview's first child holds its renderer in a private field named renderer.
        return getField(preview.getChildAt(0), "renderer");
    }

    @Test
    public void downloadsImagesIntoPreviewAndSetsLiveWallpaper() throws Exception {
        WallpaperDetailActivity activity = open(url("/wide.png"), url("/plain.png"));
        File first = getField(activity, "localUrlFile");
        File second = getField(activity, "localUrlFile2");
        assertArrayEquals(served.get("/wide.png"), Files.readAllBytes(first.toPath()));
        GLSurfaceView.Renderer renderer = previewRenderer(activity);
        // The renderer gets both downloaded files, and no third path because only two URLs were
        // passed.
        assertEquals(asList(first.getPath(), second.getPath(), null), asList(
                getField(renderer, "wallpaperPath"), getField(renderer, "secondPath"), getField(renderer, "thirdPath")));
        renderer.onSurfaceCreated(null, null);
        // The wide image gives two uploads and the plain one gives one.
        assertEquals(asList(LEFT, MASK, PLAIN), GlUploadShadow.uploads);

        // Registering a resolver makes the change-live-wallpaper intent resolve under Robolectric.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.wallpaper.livepicker";
        picker.activityInfo.name = "LivePicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"), picker);
        activity.findViewById(R.id.btnSetWallpaper).performClick();
        // The click stores paths to url_file and url_file2 in the wallpaper directory, with an
        // empty third path, and the second file holds the plain image's bytes.
        File dir = UtilsKt.getWallpaperDir(activity);
        assertEquals(new File(dir, "url_file").getPath(), AppSettings.getInstance().getWallPath1());
        assertEquals(new File(dir, "url_file2").getPath(), AppSettings.getInstance().getWallPath2());
        assertEquals("", AppSettings.getInstance().getWallPath3());
        assertArrayEquals(served.get("/plain.png"), Files.readAllBytes(new File(dir, "url_file2").toPath()));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", page.getAction());
        // The picker intent names MyWallpaperService as the live wallpaper component.
        assertEquals(new ComponentName(app, MyWallpaperService.class),
                page.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        // Already our live wallpaper: no page, the renderer is told and the user sees success.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // With the permission granted, the service becomes the current wallpaper component, so the
        // next click skips the picker.
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MyWallpaperService.class));
        activity.findViewById(R.id.btnSetWallpaper).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Exactly one event, since the first click opened the picker instead.
        assertEquals(1, setEvents);
        assertTrue(AppSettings.getInstance().isWallSet());
        assertEquals("设置成功,快去手机桌面看看吧~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingFirstImageFallsBackToDefaultTheme() throws Exception {
        // A 404 on the first URL shows the fallback toast and leaves wallpaperPath null, so the
        // renderer uploads the bundled theme images.
        WallpaperDetailActivity activity = open(url("/missing.png"), url("/plain.png"));
        assertEquals("加载图片失败，显示本地默认壁纸", ShadowToast.getTextOfLatestToast());
        GLSurfaceView.Renderer renderer = previewRenderer(activity);
        assertNull(getField(renderer, "wallpaperPath"));
        renderer.onSurfaceCreated(null, null);
        assertEquals(GlUploadShadow.assetColours(app), GlUploadShadow.uploads);
    }

    @Test
    public void setButtonWaitsForTheDownloads() throws Exception {
        View button;
        // A server that takes the connection but never answers keeps the download going.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is bound with a backlog of one and never accepts, so the image request
            // gets no answer while it stays open.
            Intent intent = new Intent(app, WallpaperDetailActivity.class)
                    .putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/a.png");
            button = Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get().findViewById(R.id.btnSetWallpaper);
            // The button is disabled while the download is still running.
            assertFalse(button.isEnabled());
        }
        // Once the socket is closed the download ends, and within about 10 seconds of idling the
        // button must be enabled.
        for (int i = 0; i < 400 && !button.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
    }

    @Test
    public void batteryTipOnSettingsAndOnMiuiBackUntilKnown() throws Exception {
        // Clearing the stored flag makes the tip show again; the MIUI version name is set so the
        // device counts as MIUI, and the finally restores it.
        AppLikeKt.getMmkv().encode("has_known_wallpaper_problem", false);
        String miui = getStaticField(QMUIDeviceHelper.class, "sMiuiVersionName");
        setStaticField(QMUIDeviceHelper.class, "sMiuiVersionName", "v12");
        try {
            WallpaperDetailActivity activity = open(null, null);
            // On MIUI with the flag unset, back shows the tip and does not finish the activity.
            activity.onBackPressed();
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(tip.isShowing());
            assertFalse(activity.isFinishing());
            tip.dismiss();

            // The settings icon opens a new tip dialog, and its positive button stores the flag
            // and starts the battery optimisation request.
            activity.findViewById(R.id.ivSettings).performClick();
            AlertDialog fromSettings = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(tip, fromSettings);
            fromSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AppLikeKt.getMmkv().decodeBool("has_known_wallpaper_problem", false));
            assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    shadowOf(activity).getNextStartedActivity().getAction());

            // Once the flag is set, back shows no new dialog and finishes the activity.
            activity.onBackPressed();
            assertSame(fromSettings, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(activity.isFinishing());
        } finally {
            setStaticField(QMUIDeviceHelper.class, "sMiuiVersionName", miui);
        }
    }
}
