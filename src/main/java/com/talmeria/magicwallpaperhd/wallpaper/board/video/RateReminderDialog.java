/*
 * Asks the user to rate the app, with options to go to the store, leave feedback or close for
 * later. Building the dialog adds one to the stored rate-pop counter in AppSettings, so
 * AppSettings.init must have run first. Every way of closing it goes through the overridden
 * dismiss, which stores the never-ask choice whenever the checkbox is ticked.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.talmeria.magicwallpaperhd.R;
import com.talmeria.magicwallpaperhd.wallpaper.board.utils.StoreUtils;

public class RateReminderDialog extends Dialog {

  public static final String TAG = "n";
  private View rateButton;
  private View cancelView;
  private View feedbackView;
  private CheckBox neverAskCheckBox;

  public RateReminderDialog(Context context) {
    super(context, R.style.AppTheme_PopUpDialog);
    // A tap outside cancels the dialog, and Dialog.cancel ends in dismiss, so the checkbox is
    // still honored.
    this.setCanceledOnTouchOutside(true);
    this.setContentView(R.layout.dialog_rate_reword);
    // Counts when the dialog is built, not when it is shown. For example, a stored 2 becomes 3
    // even if show is never called.
    int num = AppSettings.getInstance().getRatePopTime();
    AppSettings.getInstance().setRatePopTime(num + 1);

    EventReporter.endSession();
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    Window window = this.getWindow();
    window.setDimAmount(0.7F);
    wmlp.copyFrom(window.getAttributes());
    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wmlp);

    rateButton = this.findViewById(R.id.rate_button);
    cancelView = this.findViewById(R.id.later_text_view);
    feedbackView = this.findViewById(R.id.feedback_text_view);
    neverAskCheckBox = this.findViewById(R.id.never_ask_view);

    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        RateReminderDialog.this.dismiss();
      }
    });
    rateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each button closes through dismiss, so a ticked checkbox is saved whichever action is
        // chosen.
        EventReporter.resetSession();
        StoreUtils.openStorePage(getContext(),
            getContext().getApplicationContext().getPackageName());
        RateReminderDialog.this.dismiss();
      }
    });
    feedbackView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The feedback dialog is shown before this one is dismissed, so the two appear back to
        // back.
        new FeedbackDialog2(getContext()).show();
        RateReminderDialog.this.dismiss();
      }
    });
  }

  /**
   * Saves never_ask_rate only when the box is ticked. An unticked box leaves any stored value
   * unchanged.
   */
  @Override public void dismiss() {
    if (neverAskCheckBox.isChecked()) {
      EventReporter.flushEvents();
      AppSettings.getInstance().setNeverAskRate(true);
    }
    super.dismiss();
  }
}
