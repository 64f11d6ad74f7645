/*
 * Shows a dimmed, full-width confirmation dialog whose confirm button notifies a ConfirmListener
 * and then closes the dialog, while tapping outside closes it without notifying.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaperhd.R;

public class ConfirmDialog extends Dialog {
    private ConfirmListener listener;

    public ConfirmDialog(Context context, ConfirmListener listener) {
        super(context, R.style.Theme_Dialog);
        // Dismissal by an outside tap never reaches the listener; only the confirm button does.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_confirm);
        this.listener = listener;
        findViewById(R.id.iamsure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the dialog still dismisses.
                if (ConfirmDialog.this.listener != null) {
                    ConfirmDialog.this.listener.onConfirm();
                }
                dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window win = getWindow();
        win.setDimAmount(0.5F);
        // Copy the current attributes first so that only width and height change.
        layoutParams.copyFrom(win.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(layoutParams);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
