/*
 * Checks that AppSettings and CoinManager persist their values: after each singleton is reset and
 * init is called again, the new instance reads back what the old one wrote. It also checks that
 * WallpaperImageLoader hands out one shared instance. Separately, it checks that ReportTask, run
 * asynchronously, completes with true and leaves its message in the log at INFO level.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.b.a.a.a.c;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appSettingsAndCoinManagerKeepValuesAcrossInstances() throws Exception {
        // Resetting the instance forces init to build a fresh one, so the reads below come from
        // storage and not from memory.
        AppSettings.instance = null;
        AppSettings.init(context);
        AppSettings.getInstance().setSensitive(40);
        AppSettings.getInstance().setWallSet(true);
        AppSettings.getInstance().setRatePopTime(3);
        AppSettings.getInstance().setWallPaths("a", "b", "c");
        AppSettings.instance = null;
        AppSettings.init(context);
        AppSettings s = AppSettings.getInstance();
        assertEquals(40, s.getSensitive());
        assertTrue(s.isWallSet());
        assertEquals(3, s.getRatePopTime());
        assertEquals("abc", s.getWallPath1() + s.getWallPath2() + s.getWallPath3());

        // CoinManager's instance field is private, so it is cleared by reflection.
        Field f = CoinManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        CoinManager.init(context);
        // A fresh store starts at 2 coins; adding 5 and spending 3 leaves 4, which the reloaded
        // instance must still report.
        assertEquals(2, CoinManager.getInstance().getCoins());
        CoinManager.getInstance().addCoins(5);
        CoinManager.getInstance().spendCoins(3);
        f.set(null, null);
        CoinManager.init(context);
        assertEquals(4, CoinManager.getInstance().getCoins());

        assertSame(WallpaperImageLoader.getInstance(), WallpaperImageLoader.getInstance());
    }

    @Test
    public void reportTaskSendsMessageThroughReporter() throws Exception {
        ReportTask task = new ReportTask(new c(), "wallpaper crashed");
        // get waits up to five seconds for the task and yields its result.
        assertTrue(task.execute().get(5, TimeUnit.SECONDS));
        // Idling runs any work posted to the main looper before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only an INFO entry whose message is exactly this text counts.
            logged |= item.type == Log.INFO && "wallpaper crashed".equals(item.msg);
        }
        assertTrue(logged);
    }
}
