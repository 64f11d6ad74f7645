/*
 * Keeps a process-wide coin balance that is mirrored in a private SharedPreferences file and
 * starts at 2 on first run. init must run with a Context before getInstance, which throws until
 * then. addCoins and spendCoins change the in-memory count first and then write it back under the
 * "ccount" key. The enabled flag and the tag are held only in memory and are lost when the process
 * ends.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.content.Context;
import android.content.SharedPreferences;

public class CoinManager {
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled = false;
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private String tag;

    private static CoinManager instance;

    private Context context;
    private SharedPreferences prefs;

    /**
     * Writes with apply, so the disk write happens in the background while getCoins already
     * returns the new value. A negative delta lowers the balance.
     */
    public void addCoins(int coinDelta) {
        this.coins += coinDelta;
        prefs.edit().putInt("ccount", this.coins).apply();
    }

    /**
     * Mirrors addCoins with the sign flipped, so a balance of 2 after spendCoins(3) reads -1.
     */
    public void spendCoins(int coinDelta) {
        this.coins -= coinDelta;
        prefs.edit().putInt("ccount", coins).apply();
    }

    public int getCoins() {
        return coins;
    }
    private int coins;
    private boolean rated;
    private boolean shared;

    /**
     * The default is written with commit, so the key exists on disk before it is read back. With
     * that key present, getInt's own default of 2 is never used.
     */
    private CoinManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("cm_sp", Context.MODE_PRIVATE);

        if (!prefs.contains("ccount")) {
            prefs.edit().putInt("ccount", 2).commit();
        }

        this.coins = prefs.getInt("ccount", 2);
        this.rated = prefs.getBoolean("rated", false);
        this.shared = prefs.getBoolean("shared", false);
    }




    /**
     * Throws a RuntimeException when init has not run yet.
     */
    public static CoinManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("init CoinManager first");
        }
        return instance;
    }

    /**
     * The application context is kept rather than the caller's, so the singleton does not hold on
     * to an Activity. Calls after the first do nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new CoinManager(context.getApplicationContext());
        }
    }
}
