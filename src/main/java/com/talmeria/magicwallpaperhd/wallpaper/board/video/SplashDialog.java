/*
 * Shows a confirmation splash that an outside tap cannot close. After 500 ms it swaps the progress
 * view for a done view and success text, and after 1000 ms it closes itself. Both steps are posted
 * from the constructor, so their timing starts at construction, not at show(). Each posted step
 * does nothing once the activity has been destroyed.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talmeria.magicwallpaperhd.R;

public class SplashDialog extends Dialog {

    private Runnable autoDismissRunnable;
    private Runnable revealRunnable;
    /**
     * Handler() binds to the looper of the constructing thread, so the dialog has to be built on a
     * thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();

    public SplashDialog(final Activity activity) {
        super(activity,  R.style.Dialog_Fullscreen);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_transparent_splash);

        final View progress = findViewById(R.id.splash_progress);
        final View done = findViewById(R.id.splash_done);
        final TextView text = findViewById(R.id.splash_text);

        revealRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()){
                    return;
                }
                progress.setVisibility(View.INVISIBLE);
                done.setVisibility(View.VISIBLE);
                text.setText(R.string.settings_main_success);
            }
        };
        handler.postDelayed(revealRunnable, 500);

        autoDismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()){
                    return;
                }
                // The flag is set before dismiss, so the override skips removing callbacks. By
                // this point the reveal step has already run at 500 ms.
                dismissedByTimer = true;
                SplashDialog.this.dismiss();
            }
        };
        handler.postDelayed(autoDismissRunnable, 1000);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.5f);
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private boolean dismissedByTimer = false;

    /**
     * An early dismissal, by back press or by code, cancels both pending steps, so they cannot
     * later change the views or dismiss a second time. The timer path skips this because nothing
     * is left pending.
     */
    @Override
    public void dismiss() {
        if (!dismissedByTimer) {
            handler.removeCallbacks(revealRunnable);
            handler.removeCallbacks(autoDismissRunnable);
        }
        super.dismiss();
    }
}
