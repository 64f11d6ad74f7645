/*
 * Runs a two-step bottom-sheet rating dialog. The first click on either button rewrites the same
 * message and buttons into a second step: the primary button leads to a store-rating prompt, the
 * secondary one to a feedback prompt. At the feedback step a remote-config flag picks between
 * sending an email and showing FeedbackDialog2. If no app can take the email intent,
 * FeedbackDialog is shown in its place. Each second-step button ends by dismissing the dialog.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaperhd.R;
import com.talmeria.magicwallpaperhd.wallpaper.board.utils.StoreUtils;

public class PopRateDialog extends Dialog {

  public static final String TAG = "m";
  private TextView primaryButton;
  private TextView secondaryButton;
  private TextView messageView;

  public PopRateDialog(Context context) {
    super(context, R.style.AppTheme_PopUpDialog);
    // Outside taps do not close it, so the user has to pick a button or press back.
    this.setCanceledOnTouchOutside(false);
    this.setContentView(R.layout.dialog_rate_pop);
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    Window window = this.getWindow();
    window.setDimAmount(0.6F);
    wmlp.copyFrom(window.getAttributes());
    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Pins the full-width dialog to the bottom edge of the screen.
    wmlp.gravity = Gravity.BOTTOM;
    window.setAttributes(wmlp);

    primaryButton = findViewById(R.id.primary_button);
    secondaryButton = findViewById(R.id.secondary_button);
    messageView = findViewById(R.id.message_view);

    // These first-step listeners are replaced inside showRatePrompt and showFeedbackPrompt, so
    // each button opens one step and then acts on it.
    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showRatePrompt();
      }
    });

    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showFeedbackPrompt();
      }
    });
  }

  /**
   * Reuses the same views for the second step and swaps both click listeners. A second press on
   * the primary button opens the store page for this app's own package name and closes the dialog.
   */
  private void showRatePrompt() {
    messageView.setText(R.string.rate_if_support);
    primaryButton.setText(R.string.dlg_rate);
    secondaryButton.setText(R.string.cancel);
    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        StoreUtils.openStorePage(getContext(),
            getContext().getApplicationContext().getPackageName());
        PopRateDialog.this.dismiss();
      }
    });
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PopRateDialog.this.dismiss();
      }
    });
  }

  /**
   * Swaps in the feedback texts and listeners. The primary button chooses its path from the
   * "pop_email_feedback" remote-config flag each time it is clicked, then closes this dialog.
   */
  private void showFeedbackPrompt() {
    messageView.setText(R.string.feedback_if_unsatisfied);
    primaryButton.setText(R.string.feedback);
    secondaryButton.setText(R.string.cancel);
    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A missing remote-config key reads as false, which leads to the in-app FeedbackDialog2.
        if (FirebaseRemoteConfig.getInstance().getBoolean("pop_email_feedback")) {
          sendFeedbackEmail(getContext());
        } else {
          new FeedbackDialog2(getContext()).show();
        }
        PopRateDialog.this.dismiss();
      }
    });
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PopRateDialog.this.dismiss();
      }
    });
  }

  /**
   * Builds a mail intent whose recipient comes from remote config and whose body starts with two
   * blank lines followed by device info. It falls back to an in-app dialog if the intent cannot
   * start.
   */
  public void sendFeedbackEmail(Context context) {
    String recipient = FirebaseRemoteConfig.getInstance().getString("feedback_email");
    String subject = "Feedback - " + context.getString(R.string.app_name);
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    // Needed because the context passed in may not be an Activity.
    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String body = "\n\n" + FeedbackDialog.getDeviceInfo(context.getApplicationContext());
    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    Uri data = Uri.parse("mailto:" + recipient);
    // Switching to ACTION_SENDTO with a mailto URI targets mail apps. setData clears the MIME type
    // set earlier, so the intent resolves by the mailto scheme alone.
    emailIntent.setAction(Intent.ACTION_SENDTO);
    emailIntent.setData(data);

    // If no activity handles the intent, startActivity throws. The catch then logs a page name and
    // shows FeedbackDialog.
    try {
      context.startActivity(emailIntent);
    } catch (Exception e) {
      EventReporter.logPageName("PopRateDialog136");
      new FeedbackDialog(getContext()).show();
    }
  }

  @Override public void dismiss() {
    super.dismiss();
  }
}
