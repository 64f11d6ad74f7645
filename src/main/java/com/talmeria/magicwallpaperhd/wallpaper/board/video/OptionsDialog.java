/*
 * Shows a full-width options sheet with two entries, and each entry closes the sheet after acting.
 * The headers entry hands the choice back through OptionListener, and the feedback entry opens a
 * FeedbackDialog. Tapping outside the sheet also closes it.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaperhd.R;

public class OptionsDialog extends Dialog {

    /**
     * Called when the headers entry is tapped. It may be null, in which case that entry only
     * dismisses the sheet.
     */
    interface OptionListener {
        void onSelected();
    }

    private OptionListener listener;

    public OptionsDialog(Context context, OptionListener listener) {
        super(context, R.style.Dialog_Fullscreen);
        this.listener = listener;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_transparent_option);

        findViewById(R.id.option_headers).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (OptionsDialog.this.listener != null) {
                            OptionsDialog.this.listener.onSelected();
                        }
                        dismiss();
                    }
                }
        );

        findViewById(R.id.option_feedback).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The feedback dialog is built on the same context and shown before this
                        // sheet is dismissed, so it does not depend on this dialog's lifetime.
                        new FeedbackDialog(getContext()).show();
                        dismiss();
                    }
                }

        );

        // Spans the full width with content height, over a 0.4 dim.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.4f);
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }
}
