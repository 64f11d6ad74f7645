/*
 * Shows a full-width confirm/cancel dialog and hands the confirm choice to a caller-supplied
 * callback. Confirm runs the callback, if one was given, and then closes the dialog. Cancel, or a
 * touch outside the dialog, closes it without calling back.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talmeria.magicwallpaperhd.R;

public class ConfirmActionDialog extends Dialog {

  public static final String TAG = "q";
  private OnConfirmListener listener;
  private Button confirmButton;
  private Button cancelButton;

  public ConfirmActionDialog(Context context, OnConfirmListener listener) {
    // The content view must be set before findViewById below, or both buttons would be null.
    super(context, R.style.AppTheme_PopUpDialog);
    this.setCanceledOnTouchOutside(true);
    this.setContentView(R.layout.dialog_confirm_action);
    this.listener = listener;
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    Window window = this.getWindow();
    window.setDimAmount(0.5F);
    // Copies the window's current attributes first, so only width and height are overridden and
    // the theme's other settings stay.
    wmlp.copyFrom(window.getAttributes());
    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wmlp);

    confirmButton = findViewById(R.id.positive_button);
    cancelButton = findViewById(R.id.negative_button);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ConfirmActionDialog.this.dismiss();
      }
    });

    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A null listener is allowed. Confirm then just dismisses.
        if (ConfirmActionDialog.this.listener != null) {
          // Runs before dismiss, so the callback still sees the dialog as showing.
          ConfirmActionDialog.this.listener.onConfirm();
        }
        ConfirmActionDialog.this.dismiss();
      }
    });
  }

  public interface OnConfirmListener {
    void onConfirm();
  }
}
