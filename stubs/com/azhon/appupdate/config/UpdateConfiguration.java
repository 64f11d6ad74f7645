// Stand-in for AppUpdate's UpdateConfiguration: how a download is presented.
package com.azhon.appupdate.config;

/**
 * Only these two of AppUpdate's options exist in this stub.
 */
public class UpdateConfiguration {
    private boolean forcedUpgrade;
    private boolean showBgdToast = true;

    public UpdateConfiguration setForcedUpgrade(boolean forcedUpgrade) {
        this.forcedUpgrade = forcedUpgrade;
        return this;
    }

    public boolean isForcedUpgrade() {
        return forcedUpgrade;
    }

    public UpdateConfiguration setShowBgdToast(boolean showBgdToast) {
        this.showBgdToast = showBgdToast;
        return this;
    }

    public boolean isShowBgdToast() {
        return showBgdToast;
    }
}
