/*
 * Shows a full-width, lightly dimmed notice dialog whose own button closes it. Outside touches are
 * ignored, so only that button or the back key dismisses it.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaperhd.R;

public class DismissDialog extends Dialog {

  public DismissDialog(Context context) {
    super(context, R.style.AppTheme_PopUpDialog);
    // False here means a tap outside the dialog does not close it.
    this.setCanceledOnTouchOutside(false);
    this.setContentView(R.layout.dialog_return_main);
    View dismissButton = this.findViewById(R.id.dismiss_button);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        DismissDialog.this.dismiss();
      }
    });

    // Fresh params take a copy of the window's attributes and then widen the dialog to full screen
    // width with height fitted to content.
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    Window window = this.getWindow();
    window.setDimAmount(0.2F);
    wmlp.copyFrom(window.getAttributes());
    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wmlp);
  }
}
